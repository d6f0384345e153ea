/*
 * Holds one project's saved settings as an immutable data class: coordinate code, offsets,
 * calibration, recording interval, tracks, points of interest, map sources and NTRIP fields that
 * stay null until set.
 */
package com.example.mapnavigation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class AppProject(
    val name: String = "Project",
    val date: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
    val epsgCode: String = "5186", // Default EPSG code
    val mapOffsetX: Float = 0f,
    val mapOffsetY: Float = 0f,
    val altitudeOffset: Float = 0f,
    val isCalibrationEnabled: Boolean = false,
    val calOffsetX: Float = 0f,
    val calOffsetY: Float = 0f,
    val recordingInterval: Float = 5f,
    
    // Data
    val tracks: List<SerializableLocation> = emptyList(),
    val pois: List<SerializablePoiPoint> = emptyList(),
    
    // Map sources, stored as strings
    val mapUri: String? = null,
    val themeUri: String? = null,
    
    // NTRIP Settings
    val ntripServer: String? = null,
    val ntripPort: String? = null,
    val ntripUser: String? = null,
    val ntripPassword: String? = null,
    val ntripMountpoint: String? = null
)
