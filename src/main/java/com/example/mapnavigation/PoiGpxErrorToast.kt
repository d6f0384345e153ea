/*
 * Shows a long toast with the caught exception's message; as a suspend (CoroutineScope) -> Unit it
 * can be passed directly to withContext.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * 'GPX 지점 저장' 오류 토스트
 */
internal class PoiGpxErrorToast(
    private val context: Context, private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "지점 저장 오류: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
