/*
 * Appends a parsed DXF result to the map's shared Compose state, then shows a short toast with the
 * line, polygon and point counts. Each DXF point becomes a PoiPoint, and nothing already in the
 * three lists is replaced.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.mapsforge.core.model.LatLong

internal class ApplyLoadedDxf(
    private val dxfData: DxfParser.DxfData,
    private val context: Context,
    private val dxfLines: MutableState<List<List<LatLong>>>,
    private val dxfPolygons: MutableState<List<List<LatLong>>>,
    private val poiList: MutableState<List<PoiPoint>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dxfLines.value = dxfLines.value + dxfData.lines
        dxfPolygons.value = dxfPolygons.value + dxfData.polygons
        var baseTime = System.currentTimeMillis()
        val newPois = dxfData.points.map { (latLong, name) ->
            PoiPoint(
                Location("DXF").apply {
                    latitude = latLong.latitude
                    longitude = latLong.longitude
                    // The post-increment gives each point its own increasing time: with baseTime
                    // at 1000, three points get 1000, 1001 and 1002.
                    time = baseTime++
                },
                name.ifBlank { "DXF Point" }
            )
        }
        poiList.value = poiList.value + newPois

        // The counts come from the DXF data alone, not from the merged lists.
        Toast.makeText(context, "DXF를 불러왔습니다. (선: ${dxfData.lines.size}, 면: ${dxfData.polygons.size}, 점: ${dxfData.points.size})", Toast.LENGTH_SHORT).show()
    }
}
