/*
 * Pairs a name with a SerializableLocation, which holds plain fields in place of a Location.
 */
package com.example.mapnavigation

data class SerializablePoiPoint(
    val name: String,
    val location: SerializableLocation
)
