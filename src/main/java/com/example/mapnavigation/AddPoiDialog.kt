/*
 * Shows a location in a chosen coordinate system, lets the user edit a POI name and the
 * coordinates, and on confirm turns the edited values back into a WGS84 Location handed to the
 * caller as a PoiPoint. transformToEpsg fills the coordinate fields when the dialog opens.
 * transformFromEpsg reverses that step only when the user confirms. Naming state lives in the
 * "app_prefs" SharedPreferences under "poi_base_name" and "poi_index". The confirm handler calls
 * onPoiSaved first, then advances the stored index, then dismisses the dialog.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * 특정 좌표계(epsgCode)로 변환된 좌표 정보를 사용자에게 보여주고,
 * POI 이름을 입력받아 저장하는 대화상자입니다.
 *
 * @param poiLocation POI로 저장할 원본 위치 정보 (WGS84)
 * @param epsgCode 표시할 좌표계
 * @param isExploring 현재 위치가 아닌 커서 위치를 탐색 중인지 여부
 * @param onDismissRequest 대화상자를 닫는 람다
 * @param onPoiSaved POI가 저장된 후 저장된 PoiPoint 객체를 전달하는 람다 (인덱스 증가 포함)
 */
@Composable
fun AddPoiDialog(
    poiLocation: Location,
    epsgCode: String,
    isExploring: Boolean,
    onDismissRequest: () -> Unit,
    onPoiSaved: (PoiPoint) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions instead of looking it up on
    // every redraw.
    val sharedPreferences = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    val baseName = sharedPreferences.getString("poi_base_name", "POI") ?: "POI"
    val poiIndex = sharedPreferences.getInt("poi_index", 1)
    // The default name pads the index to three digits, so base "POI" with index 7 gives "POI_007",
    // while index 1234 gives "POI_1234". Because remember has no keys, the user's edits survive
    // recomposition, but the name is not rebuilt if the preferences change while the dialog is
    // open.
    var poiName by remember { mutableStateOf("${baseName}_${String.format("%03d", poiIndex)}") }

    // 위치나 좌표계가 바뀔 때만 좌표를 다시 계산
    val initialCoords = remember(poiLocation, epsgCode) { transformToEpsg(poiLocation, epsgCode) }
    var xCoordString by remember { mutableStateOf(if (epsgCode == "4326") "%.7f".format(Locale.US, poiLocation.longitude) else "%.3f".format(Locale.US, initialCoords.x)) }
    var yCoordString by remember { mutableStateOf(if (epsgCode == "4326") "%.7f".format(Locale.US, poiLocation.latitude) else "%.3f".format(Locale.US, initialCoords.y)) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(
                onClick = {
                    if (poiLocation.hasAccuracy() && poiLocation.accuracy > 15f) {
                        // This check runs before the name check and uses the original location's
                        // accuracy, which editing the coordinates does not change. A location that
                        // reports no accuracy skips the check.
                        Toast.makeText(context, "위치 오차가 너무 큽니다. (현재 ${String.format("%.1f", poiLocation.accuracy)}m / 기준 15m 이하)", Toast.LENGTH_SHORT).show()
                        return@TextButton
                    }
                    if (poiName.isNotBlank()) {
                        // The edited field strings are parsed here, not initialCoords, so manual
                        // edits are what gets stored. A null result means parsing or projection
                        // failed.
                        val locationToStore = transformFromEpsg(xCoordString, yCoordString, epsgCode, poiLocation)

                        if (locationToStore != null) {
                            val savedPoi = PoiPoint(locationToStore, poiName)
                            // The index is advanced only in this success branch. It uses the value
                            // read at composition, so the next dialog gets poiIndex + 1.
                            onPoiSaved.invoke(savedPoi)

                            // 저장이 성공했을 때만 SharedPreferences 인덱스를 증가시킴
                            sharedPreferences.edit().putInt("poi_index", poiIndex + 1).apply()

                            onDismissRequest.invoke()
                        } else {
                            Toast.makeText(context, "좌표 변환에 실패했습니다. 입력값을 확인해주세요.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, "POI 이름을 입력해주세요.", Toast.LENGTH_SHORT).show()
                    }
                }
            ) { Text("확인") }
        },
        dismissButton = { Button(onClick = onDismissRequest) { Text("취소") } },
        title = { Text("새 관심 지점 (POI) 추가") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The warning is informational only and does not change what is saved.
                if (isExploring) {
                    Text(
                        text = "주의: 현재위치의 좌표가 아닌 커서좌표입니다.",
                        color = Color.Red
                    )
                }

                TextField(
                    value = poiName,
                    onValueChange = { poiName = it },
                    label = { Text("이름") }
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) on both fields splits the row evenly. The number keyboard does
                    // not stop non-numeric text, and such text is rejected at confirm time.
                    TextField(
                        value = xCoordString,
                        onValueChange = { xCoordString = it },
                        label = { Text(xCoordLabel(epsgCode)) },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    Spacer(Modifier.width(8.dp))
                    TextField(
                        value = yCoordString,
                        onValueChange = { yCoordString = it },
                        label = { Text(yCoordLabel(epsgCode)) },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }

                // The fix time is formatted in the device's default locale and time zone.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val dateString = dateFormat.format(Date(poiLocation.time))
                Text("고도: ${String.format("%.1f", poiLocation.altitude)}m")
                Text("오차: ${String.format("%.1f", poiLocation.accuracy)}m")
                Text("시각: $dateString")
            }
        }
    )
}

/**
 * 위치 정보를 지정된 epsgCode로 변환하는 헬퍼 함수
 */
private fun transformToEpsg(location: Location, epsgCode: String): ProjCoordinate {
    // For 4326 no projection is needed, and x/y carry longitude/latitude in that order.
    if (epsgCode == "4326") {
        return ProjCoordinate(location.longitude, location.latitude)
    }
    return try {
        // Coordinate systems are resolved by the name "EPSG:<code>", and new factories are built
        // on every call.
        val crsFactory = CRSFactory()
        val crsWGS84 = crsFactory.createFromName("EPSG:4326")
        val crsTarget = crsFactory.createFromName("EPSG:$epsgCode")

        val ctFactory = CoordinateTransformFactory()
        val transform = ctFactory.createTransform(crsWGS84, crsTarget)

        val srcCoord = ProjCoordinate(location.longitude, location.latitude)
        val dstCoord = ProjCoordinate()

        transform.transform(srcCoord, dstCoord)
        dstCoord
    } catch (e: Exception) {
        // On any failure this falls back to raw longitude/latitude, which the caller then formats
        // with three decimals.
        ProjCoordinate(location.longitude, location.latitude)
    }
}

/**
 * 지정된 epsgCode 좌표를 위경도 Location 객체로 변환하거나,
 * 사용자가 위경도를 입력한 경우 해당 좌표를 Location 객체로 반환하는 역변환 함수
 */
private fun transformFromEpsg(x: String, y: String, epsgCode: String, originalLocation: Location): Location? {
    try {
        // The copy keeps altitude, accuracy, time and other fields of the original, so only the
        // position and provider are replaced.
        val newLocation = Location(originalLocation)

        // 사용자가 위/경도(4326)를 선택한 경우의 처리 로직
        if (epsgCode == "4326") {
            // 입력된 문자열을 그대로 Double로 변환합니다.
            newLocation.longitude = x.toDouble()
            // Values are stored as parsed, with no range check on latitude or longitude.
            newLocation.latitude = y.toDouble()
        } else {
            // 사용자가 투영 좌표계(UTM-K 등)를 선택한 경우의 처리 로직
            val crsFactory = CRSFactory()
            val crsWGS84 = crsFactory.createFromName("EPSG:4326")
            val crsTarget = crsFactory.createFromName("EPSG:$epsgCode")

            val ctFactory = CoordinateTransformFactory()
            // The transform runs in the reverse direction, from the target system to WGS84, e.g. a
            // projected x/y becomes a longitude/latitude pair.
            val transform = ctFactory.createTransform(crsTarget, crsWGS84)
            val dstCoord = ProjCoordinate()

            transform.transform(ProjCoordinate(x.toDouble(), y.toDouble()), dstCoord)
            newLocation.longitude = dstCoord.x
            newLocation.latitude = dstCoord.y
        }

        // Provider "manual" marks the result as built from typed or converted coordinates.
        newLocation.provider = "manual"
        return newLocation
    } catch (e: NumberFormatException) {
        return null
    } catch (e: Exception) {
        // Other failures, such as an unrecognized EPSG code, are printed and also yield null.
        e.printStackTrace()
        return null
    }
}
