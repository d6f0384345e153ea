/*
 * Suspend block that replaces the previous track with the GPX track, appends the GPX points to the
 * existing POI list and shows a short toast with both counts.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ApplyLoadedGpx(
    private val gpxLocations: List<Location>,
    private val loadedPois: List<PoiPoint>,
    private val context: Context,
    private val previousTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        previousTrack.value = gpxLocations
        // Points are appended while the track is replaced, so loading the same file twice
        // duplicates every point but not the track.
        poiList.value = poiList.value + loadedPois
        Toast.makeText(context, "GPX를 불러왔습니다. (트랙: ${gpxLocations.size}, 지점: ${loadedPois.size})", Toast.LENGTH_SHORT).show()
    }
}
