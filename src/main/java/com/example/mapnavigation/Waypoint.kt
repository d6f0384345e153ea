/*
 * Stores a latitude and longitude as Doubles with an optional name, which is null by default.
 */
package com.example.mapnavigation

data class Waypoint(
    val lat: Double,
    val lon: Double,
    val name: String? = null // 可选
)
