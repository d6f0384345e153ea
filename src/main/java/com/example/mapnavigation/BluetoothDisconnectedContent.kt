/*
 * Draws the panel shown while the Bluetooth link is down: a full-width column with two rows of
 * buttons and an 8 dp gap between them. The class is itself a composable function value, so an
 * instance can be passed wherever a @Composable () -> Unit is expected. Its buttons act only
 * through the objects given to the constructor. They finish the activity, change the two shared
 * MutableState flags, or hand the stored preferences, context, client and callbacks to reconnect.
 * Changing a flag recomposes whatever reads it.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

internal class BluetoothDisconnectedContent(
    private val activity: ComponentActivity?,
    private val showSettingsDialog: MutableState<Boolean>,
    private val preferences: SharedPreferences,
    private val context: Context,
    private val client: NtripClient,
    private val callbacks: ConnectionCallbacks,
    private val showBluetoothDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceEvenly,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The activity may be null, and then this button does nothing.
                Button(onClick = { activity?.finish() }) {
                    Text("Выход")
                }

                // Only raises the flag; the settings dialog itself is drawn by whichever
                // composable reads it.
                Button(onClick = {
                    showSettingsDialog.value = true
                }) {
                    Text("Настройки")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceEvenly,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The dialog flag is passed along too, so reconnect can change its visibility
                // itself. This click does not close it.
                Button(onClick = {
                    reconnect(preferences, context, client, callbacks, showBluetoothDialog)
                }) {
                    Text("Переподключиться")
                }

                // Only hides the panel by clearing the shared flag. It leaves the client and the
                // connection untouched.
                Button(
                    onClick = {
                        showBluetoothDialog.value = false
                    }
                ) {
                    Text("Скрыть подключение")
                }
            }
        }
    }
}
