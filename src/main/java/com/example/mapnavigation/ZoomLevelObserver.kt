/*
 * Mirrors the map position's zoom level into Compose state, rewriting it on every notification
 * from the position model, not only on zoom changes.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

class ZoomLevelObserver internal constructor(
    private val mapView: MapView,
    private val currentZoom: MutableState<Int>,
) : Observer {
    override fun onChange() {
        currentZoom.value = mapView.model.mapViewPosition.zoomLevel.toInt()
    }
}
