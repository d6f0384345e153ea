/*
 * Listener through which NtripClient reports Bluetooth and NTRIP status text, connection changes
 * and each parsed fix with its quality.
 */
package com.example.ntripclient

import android.location.Location

interface ConnectionCallbacks {
    fun onBluetoothStatus(status: String)
    fun onBluetoothConnected()
    fun onBluetoothDisconnected()
    fun onNtripStatus(status: String)
    fun onNtripConnected(connected: Boolean)
    fun onLocation(location: Location, fixQuality: Int)
}
