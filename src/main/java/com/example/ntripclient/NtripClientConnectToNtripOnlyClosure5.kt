package com.example.ntripclient

import kotlinx.coroutines.CoroutineScope

internal class NtripClientConnectToNtripOnlyClosure5(
    private val onRtcmDataReceived: (ByteArray, Int) -> Unit,
    private val extraData: ByteArray,
    private val extraDataSize: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onRtcmDataReceived(extraData, extraDataSize)
    }
}
