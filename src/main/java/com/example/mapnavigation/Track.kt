/*
 * Holds an optional name and an ordered Waypoint list; the defaults give an unnamed empty track.
 */
package com.example.mapnavigation

data class Track(
    val name: String? = null,
    val points: List<Waypoint> = emptyList()
)
