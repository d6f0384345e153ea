/*
 * A suspend block that shows a long Toast with the DXF save exception's message; its scope is
 * unused.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class DxfSaveErrorToast(private val context: Context, private val e: Exception) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) { Toast.makeText(context, "DXF 저장 오류: ${e.message}", Toast.LENGTH_LONG).show() }
    }
