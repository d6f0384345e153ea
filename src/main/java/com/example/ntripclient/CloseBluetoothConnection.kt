/*
 * Tears down the client's Bluetooth link: reports the disconnect on the main thread, then closes
 * the socket and clears its socket and stream fields.
 */
package com.example.ntripclient

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CloseBluetoothConnection(
    private val client: NtripClient,
    private val onStatusUpdate: (String) -> Unit,
    private val onDisconnected: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main) {
            onStatusUpdate("블루투스: 연결 해제됨")
            onDisconnected()
        }
        try {
            client.bluetoothSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Cleared even when close threw, since the IOException is only logged.
        client.bluetoothSocket = null
        client.bluetoothOutputStream = null
    }
}
