/*
 * Appends newly loaded GeoJSON lines and polygons to the current reference-layer state as a
 * suspend block whose scope is unused.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.mapsforge.core.model.LatLong

internal class ApplyLoadedGeoJson(
        private val newLines: List<List<LatLong>>, private val newPolygons: List<List<LatLong>>,
        private val referenceLines: MutableState<List<List<LatLong>>>, private val referencePolygons: MutableState<List<List<LatLong>>>
) : suspend (CoroutineScope) -> Unit {
    /**
     * List plus builds new lists, so each state receives a fresh value rather than an in-place
     * change.
     */
    override suspend fun invoke(scope: CoroutineScope) { referenceLines.value = referenceLines.value + newLines; referencePolygons.value = referencePolygons.value + newPolygons }
}
