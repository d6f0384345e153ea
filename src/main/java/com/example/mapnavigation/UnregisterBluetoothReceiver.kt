/*
 * Cleans up Bluetooth work when a Compose DisposableEffect is disposed, stopping discovery first
 * and then unregistering the broadcast receiver from the same context.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.compose.runtime.DisposableEffectResult

class UnregisterBluetoothReceiver(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val context: android.content.Context,
    private val receiver: android.content.BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // If the adapter is null, not discovering, or scan permission is missing, cancelling is
        // skipped, but the receiver is still unregistered.
        if (bluetoothAdapter?.isDiscovering == true && hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
            bluetoothAdapter.cancelDiscovery()
        }
        context.unregisterReceiver(receiver)
    }
}
