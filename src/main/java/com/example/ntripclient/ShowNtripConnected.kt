/*
 * Reports the connected state through the status callback, on the caller's dispatcher rather than
 * switching to Main.
 */
package com.example.ntripclient

import kotlinx.coroutines.CoroutineScope

internal class ShowNtripConnected(
    private val onStatusUpdate: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onStatusUpdate("Ntrip 서버 연결됨")
    }
}
