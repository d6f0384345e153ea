/*
 * Turns rotation-vector sensor events into a compass heading in degrees, stored in phoneBearing.
 * Null events and events from any other sensor type are ignored, and accuracy changes are not
 * acted on.
 */
package com.example.mapnavigation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.MutableState

class RotationSensorListener internal constructor(
    private val phoneBearing: MutableState<Float>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            // Index 0 of getOrientation's output is the azimuth in radians, from -π to π. After
            // conversion to degrees, a value of -90° becomes 270 through the normalization below.
            val azimuthInRadians = orientation[0]
            val azimuthInDegrees = Math.toDegrees(azimuthInRadians.toDouble()).toFloat()
            // Normalize the azimuth into the 0..360 range
            phoneBearing.value = (azimuthInDegrees + 360) % 360
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }
}
