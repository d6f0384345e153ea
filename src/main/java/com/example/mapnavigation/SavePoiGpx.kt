/*
 * Turns the current point-of-interest list into GPX text with createGpxPoiString, writes it to the
 * given URI, and then shows a success or error toast on the main thread.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePoiGpx(
    context: Context,
    uri: Uri,
    poiListState: MutableState<List<PoiPoint>>
) {
    try {
        val gpxContent = createGpxPoiString(poiListState.value)
        // The use block closes the stream even when the write throws, and the exception then
        // reaches the catch below.
        context.contentResolver.openOutputStream(uri)?.use {
            it.write(gpxContent.toByteArray())
        }
        withContext(Dispatchers.Main) { poiGpxSavedToast(context) }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) { poiGpxErrorToast(context, e) }
    }
}
