/*
 * Helpers around the receiver link: matching the GPS device by name, checking Bluetooth
 * permissions, deriving an activation code, listing a caster's mount points and reconnecting from
 * saved preferences. reconnect depends on connectBluetooth storing callbacks in the client, which
 * fetchAndSendGga then reuses.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import com.example.ntripclient.ntripRequest
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun isMyGpsDevice(name: String?): Boolean = name?.startsWith("MYGPS", ignoreCase = true) == true

fun hasBluetoothPermission(context: Context, permission: String): Boolean {
    // Bluetooth runtime permissions exist only from Android 12, so older versions count as
    // granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

fun generateActivationCode(phone: String): String {
    // Only digits are hashed, so 010-1234-5678 and 01012345678 give the same code: the first four
    // SHA-256 bytes as eight uppercase hex characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(phone.filter { it.isDigit() }.toByteArray())
    return digest.take(4).joinToString("") { "%02X".format(it) }
}

suspend fun fetchMountPoints(context: Context, server: String, port: Int, user: String, password: String): List<String> = withContext(Dispatchers.IO) {
    try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(server, port), 10000)
            socket.soTimeout = 10000
            // An empty mount point sends GET /, which asks for the source table; each STR; line
            // carries a mount point name in its second field. Any failure, including the 10 s
            // connect or read timeouts, yields an empty list.
            socket.getOutputStream().write(ntripRequest("", user, password))
            socket.getInputStream().bufferedReader().lineSequence()
                .takeWhile { it != "ENDSOURCETABLE" }
                .filter { it.startsWith("STR;") }
                .map { it.split(";")[1] }
                .toList()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}

fun reconnect(
    preferences: SharedPreferences,
    context: Context,
    client: NtripClient,
    callbacks: ConnectionCallbacks,
    showBluetoothDialog: MutableState<Boolean>
) {
    val address = preferences.getString("last_bt_device_address", null)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    if (address == null || adapter == null) {
        Toast.makeText(context, "연결할 블루투스 기기가 없습니다.", Toast.LENGTH_SHORT).show()
        return
    }
    // connectBluetooth stores the callbacks in the client; fetchAndSendGga below does nothing
    // without them.
    client.connectBluetooth(adapter.getRemoteDevice(address), callbacks)
    val server = preferences.getString("ntrip_server", "") ?: ""
    // NTRIP starts only when a server is saved; a missing or non-numeric port falls back to 2101.
    if (server.isNotBlank()) {
        client.fetchAndSendGga(
            server,
            preferences.getString("ntrip_port", "2101")?.toIntOrNull() ?: 2101,
            preferences.getString("ntrip_user", "") ?: "",
            preferences.getString("ntrip_password", "") ?: "",
            preferences.getString("ntrip_mountpoint", "") ?: ""
        )
    }
    showBluetoothDialog.value = false
}
