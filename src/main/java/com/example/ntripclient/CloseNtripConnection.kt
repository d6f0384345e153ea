/*
 * Tears down the Ntrip link the same way: posts a disconnect status on the main thread, then
 * closes the Ntrip socket and nulls its socket and output stream.
 */
package com.example.ntripclient

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CloseNtripConnection(
    private val client: NtripClient,
    private val onStatusUpdate: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Reported before closing, so the status shows even if close fails.
        withContext(Dispatchers.Main) {
            onStatusUpdate("Ntrip: 연결 해제됨")
        }
        try {
            client.ntripSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        client.ntripSocket = null
        client.ntripOutputStream = null
    }
}
