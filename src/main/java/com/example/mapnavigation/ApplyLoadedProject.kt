/*
 * Copies a loaded AppProject into the screen's Compose state holders, saves its settings to
 * SharedPreferences, then shows a toast naming the project. The class is itself a suspend function
 * of CoroutineScope, so an instance can be passed to withContext as the block, the same way
 * LoadGpx passes its appliers with Dispatchers.Main. Because it shows a Toast, it must run on a
 * thread with a Looper, such as the main thread. The steps run in a fixed order: state first, then
 * preferences, then the toast.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Applies a loaded project to the screen state and persists its settings.
internal class ApplyLoadedProject(
    private val project: AppProject,
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val projectName: MutableState<String>,
    private val epsgCode: MutableState<String>,
    private val mapOffsetX: MutableState<Float>,
    private val mapOffsetY: MutableState<Float>,
    private val altitudeOffset: MutableState<Float>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>,
    private val recordingInterval: MutableState<Float>,
    private val previousTrack: MutableState<List<Location>>,
    private val recordingTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>,
    private val mapUri: MutableState<Uri?>,
    private val themeUri: MutableState<Uri?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        projectName.value = project.name
        epsgCode.value = project.epsgCode
        mapOffsetX.value = project.mapOffsetX
        mapOffsetY.value = project.mapOffsetY
        altitudeOffset.value = project.altitudeOffset
        isCalibrationEnabled.value = project.isCalibrationEnabled
        calOffsetX.value = project.calOffsetX
        calOffsetY.value = project.calOffsetY
        recordingInterval.value = project.recordingInterval

        // Each saved point becomes a new Location with provider "project". Only latitude,
        // longitude, altitude, time, accuracy and bearing are copied, so other fields such as
        // speed keep their defaults.
        previousTrack.value = project.tracks.map {
            Location("project").apply {
                latitude = it.latitude
                longitude = it.longitude
                altitude = it.altitude
                time = it.time
                accuracy = it.accuracy
                bearing = it.bearing
            }
        }
        // Clearing the live track means the loaded points show only as the previous track, and any
        // recording in progress is dropped.
        recordingTrack.value = emptyList()
        poiList.value = project.pois.map {
            PoiPoint(
                Location("project").apply {
                    latitude = it.location.latitude
                    longitude = it.location.longitude
                    altitude = it.location.altitude
                    time = it.location.time
                    accuracy = it.location.accuracy
                    bearing = it.location.bearing
                },
                it.name
            )
        }

        // A null URI in the project leaves the current map or theme in place instead of clearing
        // it.
        project.mapUri?.let { mapUri.value = Uri.parse(it) }
        project.themeUri?.let { themeUri.value = Uri.parse(it) }

        // All core settings go through one editor, and apply() commits them together in the
        // background. Any code that reads these values must use the same key strings, including
        // is_calibrated for the calibration flag.
        sharedPrefs.edit().apply {
            putString("project_name", project.name)
            putString("epsg_code", project.epsgCode)
            putFloat("map_offset_x", project.mapOffsetX)
            putFloat("map_offset_y", project.mapOffsetY)
            putFloat("altitude_offset", project.altitudeOffset)
            putBoolean("is_calibrated", project.isCalibrationEnabled)
            putFloat("cal_offset_x", project.calOffsetX)
            putFloat("cal_offset_y", project.calOffsetY)
            putFloat("recording_interval", project.recordingInterval)
            apply()
        }

        // Each NTRIP field is written only when the project has it, each with its own editor, so a
        // missing value keeps whatever was stored before.
        project.ntripServer?.let { sharedPrefs.edit().putString("ntrip_server", it).apply() }
        project.ntripPort?.let { sharedPrefs.edit().putString("ntrip_port", it).apply() }
        project.ntripUser?.let { sharedPrefs.edit().putString("ntrip_user", it).apply() }
        project.ntripPassword?.let { sharedPrefs.edit().putString("ntrip_password", it).apply() }
        project.ntripMountpoint?.let { sharedPrefs.edit().putString("ntrip_mountpoint", it).apply() }

        Toast.makeText(context, "프로젝트 '${project.name}'를 불러왔습니다.", Toast.LENGTH_SHORT).show()
    }
}
