/*
 * Links a Bluetooth GNSS receiver to an NTRIP caster with two coroutines on one IO scope. The
 * Bluetooth loop reads NMEA lines, forwards GGA sentences to the caster once ntripOutputStream is
 * set and reports parsed fixes. The NTRIP loop writes the caster's correction stream to the
 * receiver through bluetoothOutputStream. The loops meet only through these stream fields and
 * lastGga, so either link may come up first.
 */
package com.example.ntripclient

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.location.Location
import android.util.Base64
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

fun ntripRequest(mountpoint: String, user: String, password: String): ByteArray {
    // NO_WRAP keeps the Base64 credentials on a single header line; user a with password b gives
    // Basic YTpi. An empty mount point yields GET /, a source-table request.
    val auth = Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
    return "GET /$mountpoint HTTP/1.0\r\nUser-Agent: NTRIP L-MMS/1.0\r\nAuthorization: Basic $auth\r\n\r\n".toByteArray()
}

class NtripClient {
    var bluetoothSocket: BluetoothSocket? = null
    var bluetoothOutputStream: OutputStream? = null
    var ntripSocket: Socket? = null
    var ntripOutputStream: OutputStream? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var bluetoothJob: Job? = null
    private var ntripJob: Job? = null
    private var callbacks: ConnectionCallbacks? = null
    /**
     * Latest GGA sentence seen from the receiver, sent to the caster right after each NTRIP
     * connect.
     */
    private var lastGga: String? = null

    fun connectBluetooth(device: BluetoothDevice, callbacks: ConnectionCallbacks) {
        this.callbacks = callbacks
        val previous = bluetoothJob
        previous?.cancel()
        // Closing the socket unblocks a readLine the cancelled loop may be stuck in; the new job
        // joins the old one, so its closing step finishes before a new socket is stored.
        try {
            bluetoothSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        bluetoothJob = scope.launch {
            previous?.join()
            connectToBluetoothOnly(device, callbacks::onBluetoothStatus, callbacks::onBluetoothDisconnected, callbacks)
        }
    }

    fun connectNtrip(server: String, port: Int, user: String, password: String, mountpoint: String, callbacks: ConnectionCallbacks) {
        // Any previous NTRIP link is torn down first; connection errors are reported through
        // onNtripStatus as well.
        disconnectNtrip()
        this.callbacks = callbacks
        ntripJob = scope.launch {
            connectToNtripOnly(server, port, user, password, mountpoint, callbacks, callbacks::onNtripStatus, ::sendToReceiver, callbacks::onNtripStatus)
        }
    }

    fun fetchAndSendGga(server: String, port: Int, user: String, password: String, mountpoint: String) {
        callbacks?.let { connectNtrip(server, port, user, password, mountpoint, it) }
    }

    fun disconnectNtrip() {
        // Cancelling alone cannot interrupt a blocking read, so the socket is closed too; clearing
        // ntripOutputStream stops GGA forwarding at once.
        ntripJob?.cancel()
        ntripJob = null
        try {
            ntripSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        ntripSocket = null
        ntripOutputStream = null
        callbacks?.onNtripConnected(false)
        callbacks?.onNtripStatus("Ntrip: 연결 해제됨")
    }

    private fun sendToReceiver(data: ByteArray, size: Int) {
        try {
            bluetoothOutputStream?.write(data, 0, size)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private suspend fun connectToBluetoothOnly(
        device: BluetoothDevice,
        onStatusUpdate: (String) -> Unit,
        onDisconnected: () -> Unit,
        callbacks: ConnectionCallbacks
    ) = coroutineScope {
        withContext(Dispatchers.Main) { onStatusUpdate("블루투스: 연결 중...") }
        try {
            val socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
            // Stored before the blocking connect, so that connectBluetooth can close it and abort
            // a pending connect.
            bluetoothSocket = socket
            socket.connect()
            bluetoothOutputStream = socket.outputStream
            withContext(Dispatchers.Main) {
                onStatusUpdate("블루투스: 연결됨")
                callbacks.onBluetoothConnected()
            }
            val reader = socket.inputStream.bufferedReader(Charsets.US_ASCII)
            while (isActive) {
                val line = reader.readLine() ?: break
                // Talker IDs vary, so only characters 3 to 5 are compared: $GNGGA and $GPGGA both
                // match.
                if (line.length > 6 && line.startsWith("$") && line.substring(3, 6) == "GGA") {
                    lastGga = line
                    try {
                        ntripOutputStream?.write("$line\r\n".toByteArray())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    parseGga(line)?.let { (location, fixQuality) ->
                        withContext(Dispatchers.Main) { callbacks.onLocation(location, fixQuality) }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached after end of stream or after a caught error.
        withContext(Dispatchers.IO, CloseBluetoothConnection(this@NtripClient, onStatusUpdate, onDisconnected))
    }

    private suspend fun connectToNtripOnly(
        server: String,
        port: Int,
        user: String,
        password: String,
        mountpoint: String,
        callbacks: ConnectionCallbacks,
        onStatusUpdate: (String) -> Unit,
        onRtcmDataReceived: (ByteArray, Int) -> Unit,
        onError: (String) -> Unit
    ) = coroutineScope {
        withContext(Dispatchers.Main, ShowNtripConnecting(onStatusUpdate))
        var error: Exception? = null
        try {
            val socket = Socket()
            // Stored before connecting, so disconnectNtrip can close it mid-connect; no read
            // timeout is set, so reads block until data arrives, the stream ends or the socket is
            // closed.
            ntripSocket = socket
            socket.connect(InetSocketAddress(server, port), 10000)
            val output = socket.getOutputStream()
            output.write(ntripRequest(mountpoint, user, password))
            val input = socket.getInputStream()
            val buffer = ByteArray(4096)
            var size = 0
            var headerEnd = -1
            // An ICY reply's header ends after its first CRLF and an HTTP reply's after the blank
            // line; for ICY 200 OK plus CRLF, end is 10 and headerEnd is 12. Filling all 4096
            // bytes without finding the header end, or reaching end of stream, is an error.
            while (headerEnd < 0) {
                val bytesRead = input.read(buffer, size, buffer.size - size)
                if (bytesRead < 0 || size + bytesRead == buffer.size) throw IOException("서버 응답 오류")
                size += bytesRead
                val text = String(buffer, 0, size, Charsets.ISO_8859_1)
                val end = if (text.startsWith("ICY")) text.indexOf("\r\n") else text.indexOf("\r\n\r\n")
                if (end >= 0) headerEnd = end + if (text.startsWith("ICY")) 2 else 4
            }
            val statusLine = String(buffer, 0, size, Charsets.ISO_8859_1).substringBefore("\r\n")
            // Only ICY 200, or an HTTP/1.0 or 1.1 status of 200, counts as success; any other
            // status line becomes the error text.
            if (!statusLine.startsWith("ICY 200") && !Regex("HTTP/1\\.[01] 200\\b.*").matches(statusLine)) throw IOException(statusLine)
            // Published only after a 200 reply, so the Bluetooth loop does not forward GGA to a
            // request that was not accepted.
            ntripOutputStream = output
            withContext(Dispatchers.Main) {
                ShowNtripConnected(onStatusUpdate).invoke(this)
                callbacks.onNtripConnected(true)
            }
            lastGga?.let { output.write("$it\r\n".toByteArray()) }
            // Bytes after the header that arrived in the same read are corrections and are
            // delivered first; with size 40 and headerEnd 12, 28 bytes go out.
            if (size > headerEnd) {
                withContext(Dispatchers.Main, DeliverBufferedRtcm(onRtcmDataReceived, buffer.copyOfRange(headerEnd, size), size - headerEnd))
            }
            while (isActive) {
                val bytesRead = input.read(buffer)
                if (bytesRead < 0) throw IOException("서버 연결이 끊어졌습니다.")
                withContext(Dispatchers.Main, DeliverRtcmData(onRtcmDataReceived, buffer.copyOf(bytesRead), bytesRead))
            }
        } catch (e: Exception) {
            error = e
        }
        withContext(Dispatchers.IO, CloseNtripConnection(this@NtripClient, onStatusUpdate))
        withContext(Dispatchers.Main) { callbacks.onNtripConnected(false) }
        error?.let { withContext(Dispatchers.Main, ShowNtripError(onError, it)) }
    }

    /**
     * Field 6 is the fix quality, fields 2 to 5 the coordinates with their hemispheres, field 8 is
     * taken as the accuracy as it stands, and field 9 is the altitude. Fewer than 10 fields,
     * unreadable coordinates or fix quality 0 give null; the time is the device clock.
     */
    private fun parseGga(sentence: String): Pair<Location, Int>? {
        val fields = sentence.substringBefore('*').split(',')
        if (fields.size < 10) return null
        val fixQuality = fields[6].toIntOrNull() ?: return null
        val latitude = nmeaToDegrees(fields[2], fields[3]) ?: return null
        val longitude = nmeaToDegrees(fields[4], fields[5]) ?: return null
        if (fixQuality == 0) return null
        val location = Location("bluetooth").apply {
            this.latitude = latitude
            this.longitude = longitude
            altitude = fields[9].toDoubleOrNull() ?: 0.0
            accuracy = fields[8].toFloatOrNull() ?: 0f
            time = System.currentTimeMillis()
        }
        return location to fixQuality
    }

    /**
     * Converts ddmm.mmmm: 3730.5 gives 37 degrees plus 30.5/60, about 37.5083. S and W negate the
     * result, and an empty field gives null.
     */
    private fun nmeaToDegrees(value: String, hemisphere: String): Double? {
        val raw = value.toDoubleOrNull() ?: return null
        val degrees = (raw / 100).toInt()
        val decimal = degrees + (raw - degrees * 100) / 60
        return if (hemisphere == "S" || hemisphere == "W") -decimal else decimal
    }
}
