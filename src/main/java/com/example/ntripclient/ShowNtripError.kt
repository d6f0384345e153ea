/*
 * Sends the exception's message, prefixed, to the error callback; a null message shows up as the
 * word null in the text.
 */
package com.example.ntripclient

import kotlinx.coroutines.CoroutineScope

internal class ShowNtripError(
    private val onError: (String) -> Unit,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onError("Ntrip 오류: ${e.message}")
    }
}
