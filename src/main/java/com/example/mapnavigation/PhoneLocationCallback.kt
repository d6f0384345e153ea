/*
 * Receives fused location updates from the phone, drops poor fixes, and publishes the rest as the
 * current location only when no Bluetooth or NTRIP source is connected. Accepted fixes may be
 * calibrated, and while recording is on they are appended to the track no more often than the
 * configured interval.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class PhoneLocationCallback internal constructor(
    private val lastKnownBearing: MutableState<Float>,
    private val isBluetoothConnected: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>,
    private val currentLocation: MutableState<Location?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingTrack: MutableState<List<Location>>,
    private val lastRecordingTime: MutableState<Long>,
    private val recordingInterval: MutableState<Float>
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        val internalLocation = locationResult.lastLocation ?: return
        // Fixes with a reported accuracy worse than 30 metres are ignored entirely, including
        // their bearing.
        if (internalLocation.accuracy > 30f) return
        if (internalLocation.latitude == 0.0 && internalLocation.longitude == 0.0) return
        // The bearing is kept even when an external receiver supplies the position below.
        if (internalLocation.hasBearing()) { lastKnownBearing.value = internalLocation.bearing }

        if (!isBluetoothConnected.value && !isNtripConnected.value) {
            
            var newLoc = internalLocation
            if (isCalibrationEnabled.value) { newLoc = applyCalibration(internalLocation, calOffsetX.value, calOffsetY.value) }
            
            currentLocation.value = newLoc
            
            // Record the point if recording is on
            if (isRecording.value) {
                val currentTime = System.currentTimeMillis()
                // Record only if enough time has passed since the last recorded point
                if (recordingTrack.value.isEmpty() || (currentTime - lastRecordingTime.value >= recordingInterval.value * 1000)) {
                    recordingTrack.value = recordingTrack.value + newLoc
                    lastRecordingTime.value = currentTime
                }
            }
        }
    }
}
