/*
 * Packs the whole session into an AppProject, converts it to JSON with Gson and writes it to the
 * given URI. The session covers tracks, POIs, map and calibration settings, and the NTRIP values
 * held in SharedPreferences. The conversion and the write run on the caller's dispatcher, and only
 * the toasts switch to Main. Any exception along the way is printed and shown in a long toast.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveProject(
    sharedPrefs: SharedPreferences,
    gson: Gson,
    context: Context,
    uri: Uri,
    previousTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>,
    projectNameState: MutableState<String>,
    epsgCodeState: MutableState<String>,
    mapOffsetXState: MutableState<Float>,
    mapOffsetYState: MutableState<Float>,
    altitudeOffsetState: MutableState<Float>,
    isCalibrationEnabledState: MutableState<Boolean>,
    calOffsetXState: MutableState<Float>,
    calOffsetYState: MutableState<Float>,
    recordingIntervalState: MutableState<Float>,
    mapUriState: MutableState<Uri?>,
    themeUriState: MutableState<Uri?>
) {
    try {
        // The previous and recording tracks are joined into one list, previous first, so the
        // boundary between them is not kept. For example, 3 previous points and 2 recorded points
        // give 5 entries. Each Location keeps only latitude, longitude, altitude, time, accuracy
        // and bearing.
        val allTracks = (previousTrackState.value + recordingTrackState.value).map {
            SerializableLocation(
                it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing
            )
        }
        // Each POI keeps its name and the same six location fields.
        val allPois = poiListState.value.map {
            SerializablePoiPoint(
                it.name,
                SerializableLocation(
                    it.location.latitude,
                    it.location.longitude,
                    it.location.altitude,
                    it.location.time,
                    it.location.accuracy,
                    it.location.bearing
                )
            )
        }
        // Each state is read once at this point, so later changes are not in the file. Uris are
        // stored as strings, and a null Uri stays null. NTRIP fields fall back to "2101" for the
        // port and to empty strings for the rest when their keys are missing.
        val project = AppProject(
            name = projectNameState.value,
            epsgCode = epsgCodeState.value,
            mapOffsetX = mapOffsetXState.value,
            mapOffsetY = mapOffsetYState.value,
            altitudeOffset = altitudeOffsetState.value,
            isCalibrationEnabled = isCalibrationEnabledState.value,
            calOffsetX = calOffsetXState.value,
            calOffsetY = calOffsetYState.value,
            recordingInterval = recordingIntervalState.value,
            tracks = allTracks,
            pois = allPois,
            mapUri = mapUriState.value?.toString(),
            themeUri = themeUriState.value?.toString(),
            ntripServer = sharedPrefs.getString("ntrip_server", ""),
            ntripPort = sharedPrefs.getString("ntrip_port", "2101"),
            ntripUser = sharedPrefs.getString("ntrip_user", ""),
            ntripPassword = sharedPrefs.getString("ntrip_password", ""),
            ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", "")
        )
        val jsonString = gson.toJson(project)
        // Kotlin's toByteArray encodes as UTF-8 by default, so non-ASCII project names are written
        // intact.
        context.contentResolver.openOutputStream(uri)?.use {
            it.write(jsonString.toByteArray())
        }
        // Toasts are shown on the main thread, so the code switches context after the write.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "프로젝트가 저장되었습니다.", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "프로젝트 저장 오류: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
