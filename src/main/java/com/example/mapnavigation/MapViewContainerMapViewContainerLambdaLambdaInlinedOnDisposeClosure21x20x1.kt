package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import org.mapsforge.map.android.view.MapView

class MapViewContainerMapViewContainerLambdaLambdaInlinedOnDisposeClosure21x20x1(
    private val mapView: MapView,
    private val observer: MapViewContainerMapViewContainerObserverClosure1x1x1,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.model.mapViewPosition.removeObserver(observer)
    }
}
