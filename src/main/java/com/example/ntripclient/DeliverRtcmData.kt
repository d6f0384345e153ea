/*
 * Forwards a read buffer and bytesRead to the RTCM callback unchanged, on whichever dispatcher
 * invokes it.
 */
package com.example.ntripclient

import kotlinx.coroutines.CoroutineScope

internal class DeliverRtcmData(
    private val onRtcmDataReceived: (ByteArray, Int) -> Unit,
    private val rtcmData: ByteArray,
    private val bytesRead: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onRtcmDataReceived(rtcmData, bytesRead)
    }
}
