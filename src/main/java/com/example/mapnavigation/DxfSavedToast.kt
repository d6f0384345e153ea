/*
 * A suspend block that shows a short Toast confirming a DXF save; its scope argument is ignored.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class DxfSavedToast(private val context: Context) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) { Toast.makeText(context, "DXF가 저장되었습니다.", Toast.LENGTH_SHORT).show() }
    }
