/*
 * Compose disposal handle that detaches a ZoomLevelObserver from the map's position model, ending
 * its zoom updates.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import org.mapsforge.map.android.view.MapView

class RemoveZoomObserver(
    private val mapView: MapView,
    private val observer: ZoomLevelObserver,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.model.mapViewPosition.removeObserver(observer)
    }
}
