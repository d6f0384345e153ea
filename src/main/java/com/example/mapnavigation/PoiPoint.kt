/*
 * Pairs an Android Location with a name; data-class equality compares both fields.
 */
package com.example.mapnavigation

import android.location.Location

data class PoiPoint(
    val location: Location,
    val name: String
)
