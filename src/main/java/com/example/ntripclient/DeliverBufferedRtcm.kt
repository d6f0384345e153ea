/*
 * Hands a held buffer and its byte count to the RTCM callback, with no thread switch of its own.
 */
package com.example.ntripclient

import kotlinx.coroutines.CoroutineScope

internal class DeliverBufferedRtcm(
    private val onRtcmDataReceived: (ByteArray, Int) -> Unit,
    private val extraData: ByteArray,
    private val extraDataSize: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onRtcmDataReceived(extraData, extraDataSize)
    }
}
