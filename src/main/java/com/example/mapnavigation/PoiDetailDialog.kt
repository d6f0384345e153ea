/*
 * Shows a dialog for viewing and editing one POI. Its name and coordinates appear as editable
 * text. Coordinates are shown as longitude/latitude when the code is "4326", or otherwise
 * projected into the given EPSG system through proj4j. The set-destination and update buttons
 * parse the text back into a Location that keeps the original altitude, accuracy and time, and
 * pass a copied POI to the caller. Each successful action calls onDismissRequest itself, so
 * callbacks need not close the dialog. If parsing or projection fails, the dialog stays open and a
 * toast appears.
 */
package com.example.mapnavigation

import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

@Composable
fun PoiDetailDialog(
    poi: PoiPoint,
    epsgCode: String,
    onDismissRequest: () -> Unit,
    onSetAsDestination: (PoiPoint) -> Unit,
    onDeletePoi: (PoiPoint) -> Unit,
    onUpdatePoi: (PoiPoint) -> Unit
) {
    val context = LocalContext.current
    var poiName by remember { mutableStateOf(poi.name) }

    // Keyed on poi and epsgCode, so the projection is recomputed only when one of them changes,
    // not on every recomposition.
    val initialCoords = remember(poi, epsgCode) {
        transformToEpsg(poi.location, epsgCode)
    }
    var xCoord by remember { mutableStateOf(if (epsgCode == "4326") String.format(Locale.US, "%.7f", poi.location.longitude) else String.format(Locale.US, "%.3f", initialCoords.x)) }
    var yCoord by remember { mutableStateOf(if (epsgCode == "4326") String.format(Locale.US, "%.7f", poi.location.latitude) else String.format(Locale.US, "%.3f", initialCoords.y)) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("POI 상세 정보") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TextField(
                    value = poiName,
                    onValueChange = { poiName = it },
                    label = { Text("이름") }
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextField(
                        value = xCoord, onValueChange = { xCoord = it }, 
                        label = { Text(if (epsgCode == "4326") "경도" else "X") }, 
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    TextField(
                        value = yCoord, onValueChange = { yCoord = it }, 
                        label = { Text(if (epsgCode == "4326") "위도" else "Y") }, 
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )
                }
                // Display only, so the default locale is used here and the separator may be a
                // comma.
                val altitude = String.format("%.1f", poi.location.altitude)
                val accuracy = String.format("%.1f", poi.location.accuracy)
                // Location.time is epoch milliseconds, formatted in the device time zone.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(poi.location.time))

                Text("고도: ${altitude}m")
                Text("오차: ${accuracy}m")
                Text("시각: $timestamp")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val newLocation = transformFromEpsg(xCoord, yCoord, epsgCode, poi.location)
                if (newLocation != null) {
                    // Name and coordinates both come from the edited fields; the original poi only
                    // supplies the remaining properties through copy.
                    onSetAsDestination(poi.copy(name = poiName, location = newLocation))
                    onDismissRequest()
                } else {
                    Toast.makeText(context, "좌표 형식이 올바르지 않습니다.", Toast.LENGTH_SHORT).show()
                }
            }) {
                Text("목적지로 설정")
            }
        },
        dismissButton = {
            Row {
                // Passes the original poi, so any unsaved edits in the fields are ignored on
                // delete.
                TextButton(onClick = {
                    onDeletePoi(poi)
                    onDismissRequest()
                }) {
                    Text("삭제")
                }
                TextButton(onClick = {
                    val newLocation = transformFromEpsg(xCoord, yCoord, epsgCode, poi.location)
                    if (newLocation != null) {
                        onUpdatePoi(poi.copy(name = poiName, location = newLocation))
                        onDismissRequest()
                    } else {
                        Toast.makeText(context, "좌표 형식이 올바르지 않습니다.", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text("수정")
                }
            }
        }
    )
}

/**
 * 위도/경도를 지정된 EPSG 좌표계로 변환합니다.
 */
private fun transformToEpsg(location: Location, epsgCode: String): ProjCoordinate {
    // Skips proj4j for WGS84; ProjCoordinate takes x as longitude and y as latitude.
    if (epsgCode == "4326") {
        return ProjCoordinate(location.longitude, location.latitude)
    }
    return try {
        // New factories and CRS objects are built on every call.
        val crsFactory = CRSFactory()
        val srcCrs = crsFactory.createFromName("EPSG:4326")
        val dstCrs = crsFactory.createFromName("EPSG:$epsgCode")
        val transformFactory = CoordinateTransformFactory()
        val transform = transformFactory.createTransform(srcCrs, dstCrs)
        val out = ProjCoordinate()
        transform.transform(ProjCoordinate(location.longitude, location.latitude), out)
        out
    } catch (e: Exception) {
        // The fallback returns unprojected degrees, which are then shown with three decimals under
        // the X/Y labels.
        ProjCoordinate(location.longitude, location.latitude) // 변환 실패 시 기본값
    }
}

/**
 * 지정된 EPSG 좌표계의 좌표를 위도/경도로 역변환합니다.
 */
private fun transformFromEpsg(x: String, y: String, epsgCode: String, originalLocation: Location): Location? {
    try {
        // The copy constructor carries over altitude, accuracy, time and the other fields, and
        // only the position is overwritten below.
        val resultLocation = Location(originalLocation) // 고도, 정확도 등은 기존 값 유지
        if (epsgCode == "4326") {
            resultLocation.longitude = x.toDouble()
            resultLocation.latitude = y.toDouble()
        } else {
            val crsFactory = CRSFactory()
            val srcCrs = crsFactory.createFromName("EPSG:$epsgCode")
            val dstCrs = crsFactory.createFromName("EPSG:4326")
            val transformFactory = CoordinateTransformFactory()
            val transform = transformFactory.createTransform(srcCrs, dstCrs)
            val out = ProjCoordinate()
            transform.transform(ProjCoordinate(x.toDouble(), y.toDouble()), out)
            resultLocation.longitude = out.x
            resultLocation.latitude = out.y
        }
        // Marks every saved location as manual, even when the coordinates were not changed.
        resultLocation.provider = "manual"
        return resultLocation
    } catch (e: NumberFormatException) {
        // Returning null makes both buttons show the format toast and keep the dialog open.
        return null // 숫자로 변환 실패
    } catch (e: Exception) {
        e.printStackTrace()
        // Projection or CRS errors are logged and treated the same as bad input.
        return null // 변환 실패
    }
}
