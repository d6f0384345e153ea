/*
 * Opens the GPX document behind the URI and parses it with parseGpx on the caller's dispatcher. It
 * then switches to Dispatchers.Main and hands the locations and POIs, together with the state
 * holders, to ApplyLoadedGpx. Any exception from opening, parsing or applying is printed and then
 * reported on the main thread through GpxLoadErrorToast.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads a GPX file off the main thread and hands the parsed track and POIs to the UI thread.
internal class LoadGpx(
    private val context: Context,
    private val uri: Uri,
    private val previousTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If the resolver returns a null stream, the method returns silently with no toast.
            // Otherwise, use closes the stream after parsing and applying, even when either of
            // them throws.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return
            inputStream.use {
                val (gpxLocations, loadedPois) = parseGpx(it)

                withContext(
                    Dispatchers.Main,
                    ApplyLoadedGpx(
                        gpxLocations,
                        loadedPois,
                        context,
                        previousTrack,
                        poiList
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(
                Dispatchers.Main,
                GpxLoadErrorToast(context, e)
            )
        }
    }
}
