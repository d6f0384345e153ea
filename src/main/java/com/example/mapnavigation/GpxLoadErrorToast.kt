/*
 * Suspend block that shows a long toast with the exception's message; a null message appears as
 * the text "null".
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class GpxLoadErrorToast(
    private val context: Context,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "GPX 불러오기 오류: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
