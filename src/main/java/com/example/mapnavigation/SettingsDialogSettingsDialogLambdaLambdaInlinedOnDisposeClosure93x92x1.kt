package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult

class SettingsDialogSettingsDialogLambdaLambdaInlinedOnDisposeClosure93x92x1(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
