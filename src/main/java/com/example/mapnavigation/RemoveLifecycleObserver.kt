/*
 * Removes a lifecycle observer from its owner when the Compose DisposableEffect returning this
 * result is disposed.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult

class RemoveLifecycleObserver(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
