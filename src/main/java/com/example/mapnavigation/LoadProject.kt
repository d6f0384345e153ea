/*
 * Loads a saved project file from a content Uri into the UI state. The invoke reads the whole
 * stream as text, parses it with Gson into an AppProject, then switches to the main dispatcher to
 * run ApplyLoadedProject, which receives every state holder passed in here. Any exception along
 * the way is printed and reported through ProjectLoadErrorToast, also on the main dispatcher.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadProject(
    private val context: Context, private val uri: Uri, private val gson: Gson,
    private val preferences: SharedPreferences, private val projectName: MutableState<String>,
    private val epsgCode: MutableState<String>, private val mapOffsetX: MutableState<Float>,
    private val mapOffsetY: MutableState<Float>, private val altitudeOffset: MutableState<Float>,
    private val isCalibrationEnabled: MutableState<Boolean>, private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>, private val recordingInterval: MutableState<Float>,
    private val previousTrack: MutableState<List<Location>>, private val recordingTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>, private val mapUri: MutableState<Uri?>, private val themeUri: MutableState<Uri?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If the resolver returns a null stream, use is skipped and the load ends quietly with
            // no state change and no toast.
            context.contentResolver.openInputStream(uri)?.use { inputStream -> val json = inputStream.bufferedReader().use { it.readText() }; val project = gson.fromJson(json, AppProject::class.java); withContext(Dispatchers.Main, ApplyLoadedProject(project, preferences, context, projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset, isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, previousTrack, recordingTrack, poiList, mapUri, themeUri)) }
        } catch (e: Exception) { e.printStackTrace(); withContext(Dispatchers.Main, ProjectLoadErrorToast(context, e)) }
    }
}
