/*
 * Suspend block handed to coroutineScope by poiGpxSavedToast; it shows a short toast and ignores
 * its scope argument.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * 'GPX 지점 저장' 완료 토스트
 */
internal class PoiGpxSavedToast(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "지점이 저장되었습니다.", Toast.LENGTH_SHORT).show()
    }
}
