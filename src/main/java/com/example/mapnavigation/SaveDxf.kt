/*
 * Exports the previous and current recorded tracks plus the point list as a DXF file at the given
 * Uri. It reads each MutableState once, builds a GPX string, and feeds it as an in-memory UTF-8
 * stream to GpxToDxfConverter with the chosen EPSG code, text size and three colour values. It
 * then reports success or failure with a toast on the main dispatcher.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveDxf(
    private val context: Context, private val uri: Uri, private val previousTrack: MutableState<List<Location>>, private val recordingTrack: MutableState<List<Location>>, private val poiList: MutableState<List<PoiPoint>>, private val dxfEpsg: MutableState<String>, private val dxfTextSize: MutableState<Float>,
    private val dxfTrackColor: MutableState<Int>, private val dxfPointColor: MutableState<Int>, private val dxfTextColor: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // 이전 트랙과 기록 중인 트랙을 합쳐 GPX로 만든 뒤 DXF로 변환
            val fullTrack = previousTrack.value + recordingTrack.value

            // Previous points come before recording points, so 3 previous and 2 recording points
            // give a 5-point track in that order.
            val gpxString = createFullGpxString(fullTrack, poiList.value)
            val inputStream = gpxString.toByteArray(Charsets.UTF_8).inputStream()

            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                GpxToDxfConverter().convertWithColors(
                    inputStream,
                    outputStream,
                    dxfEpsg.value,
                    dxfTextSize.value.toDouble(),
                    dxfTrackColor.value,
                    dxfPointColor.value,
                    dxfTextColor.value
                )
            }
            withContext(Dispatchers.Main, DxfSavedToast(context))
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from building the GPX, opening the stream or converting it lands here,
            // and its message goes to the error toast.
            withContext(Dispatchers.Main, DxfSaveErrorToast(context, e))
        }
    }
}
