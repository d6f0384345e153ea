/*
 * Renders one lazy-list row that starts or stops an NTRIP correction connection and shows the
 * current status text under the buttons. The class acts as a composable lambda over LazyItemScope.
 * Every input comes from the caller: form fields and the selected device are read through
 * MutableState holders when a button is clicked, and the disconnect counter and admin-dialog flag
 * are written back through them. Connection state is worked out only from the ntripStatus string,
 * which decides the first button's action and label and the status colour.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * Keeps no state of its own, so any change made here, such as the click counter or the dialog
 * flag, is visible to the caller through the shared MutableState objects.
 */
internal class NtripConnectionItem(
    private val ntripStatus: String,
    private val ntripClient: NtripClient,
    private val context: android.content.Context,
    private val sharedPrefs: SharedPreferences,
    private val ntripConnectionCallbacks: ConnectionCallbacks,
    private val ntripPortState: MutableState<String>,
    private val selectedDeviceState: MutableState<BluetoothDevice?>,
    private val ntripServerState: MutableState<String>,
    private val ntripUserState: MutableState<String>,
    private val ntripPasswordState: MutableState<String>,
    private val ntripMountpointState: MutableState<String>,
    private val disconnectClickCountState: MutableState<Int>,
    private val showAdminPhoneDialogState: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // 2줄 배치: 가로로 버튼 배치, 아래에 상태만 표시
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Any substring match counts, so a status containing "RTK" anywhere is treated as
                // connected even without "연결됨".
                val ntripConnected = ntripStatus.contains("연결됨") || ntripStatus.contains("RTK")
                // The handler is rebuilt when the connected flag flips, so one button switches
                // between disconnecting and connecting; form values are read via .value at click
                // time, so the latest input is used without being remember keys.
                val handleNtripConnect: () -> Unit = remember(ntripConnected, ntripClient, context, sharedPrefs, ntripConnectionCallbacks) { handler@{
                    if (ntripConnected) {
                        ntripClient.disconnectNtrip()
                    } else {
                        // Text that is not a whole number, such as "abc", parses to null; a toast
                        // is shown and the handler returns before the device is checked or the
                        // client is called.
                        val port = ntripPortState.value.toIntOrNull()
                        if (port == null) {
                            Toast.makeText(context, "유효한 포트 번호를 입력하세요.", Toast.LENGTH_SHORT).show()
                            return@handler
                        }
                        if (selectedDeviceState.value != null) {
                            // The device must both be selected and pass isMyGpsDevice by its name
                            // before any connection attempt is made.
                            if (isMyGpsDevice(selectedDeviceState.value!!.name)) {
                                // The device address is saved under "last_bt_device_address"
                                // before connecting; apply writes it asynchronously.
                                val editor = sharedPrefs.edit()
                                editor.putString("last_bt_device_address", selectedDeviceState.value!!.address)
                                editor.apply()
                                // Arguments go in the order server, port, user, password,
                                // mountpoint, with the shared callbacks receiving the outcome.
                                ntripClient.connectNtrip(
                                    ntripServerState.value,
                                    port,
                                    ntripUserState.value,
                                    ntripPasswordState.value,
                                    ntripMountpointState.value,
                                    ntripConnectionCallbacks
                                )
                            } else {
                                Toast.makeText(context, "MYGPS 제품이 아닙니다", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(context, "블루투스 장치를 먼저 선택해주세요.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } }
                // Disabled while no device is selected, which also blocks the disconnect path of
                // this button in that case.
                Button(
                    onClick = handleNtripConnect,
                    enabled = selectedDeviceState.value != null,
                    content = NtripConnectButtonLabel(ntripConnected)
                )
                Spacer(androidx.compose.ui.Modifier.width(8.dp))
                // Counts presses toward the admin dialog: e.g. from 0, the fifth press sets the
                // count to 5, opens the dialog and resets the count to 0, so the next press starts
                // again at 1.
                val handleNtripDisconnect: () -> Unit = remember(ntripClient) { {
                    ntripClient.disconnectNtrip()
                    disconnectClickCountState.value = disconnectClickCountState.value + 1
                    if (disconnectClickCountState.value == 5) {
                        showAdminPhoneDialogState.value = true
                        disconnectClickCountState.value = 0
                    }
                } }
                Button(
                    onClick = handleNtripDisconnect,
                    content = { Text("연결 해제") }
                )
            }
            // Green only for "RTK고정" or "연결됨"; a status containing "RTK" without "RTK고정" puts the
            // first button in disconnect mode but stays gray.
            val ntripStatusColor: Color = if (ntripStatus.contains("RTK고정") || ntripStatus.contains("연결됨")) Color(0xFF00C853) else Color.Gray
            Text(
                text = ntripStatus,
                color = ntripStatusColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = androidx.compose.ui.Modifier.padding(start = 4.dp, top = 2.dp)
            )
        }
    }
}
