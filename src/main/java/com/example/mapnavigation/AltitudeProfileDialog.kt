/*
 * Shows a track's altitude against distance travelled, as a line chart inside a dialog. The dialog
 * shows a message instead when the track has fewer than two points. Otherwise AltitudeChart drops
 * zero altitudes, orders points by time and sums the distances between consecutive fixes. It then
 * draws inside a Canvas, scaling x by each point's share of the total distance and y by its place
 * between the lowest and highest altitude, and adds axis labels.
 */
package com.example.mapnavigation

import android.graphics.Paint
import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

/**
 * 이동 경로의 고도 변화를 보여주는 다이얼로그입니다.
 */
@Composable
fun AltitudeProfileDialog(track: List<Location>, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) { Text("닫기") }
        },
        title = { Text("고도 프로파일") },
        text = {
            if (track.size < 2) {
                // The message box uses the same 250dp height as the chart, so the dialog keeps one
                // size either way.
                Box(modifier = Modifier.fillMaxWidth().height(250.dp), contentAlignment = Alignment.Center) {
                    Text("고도 정보를 표시하기에 트랙 데이터가 부족합니다.")
                }
            } else {
                AltitudeChart(track, modifier = Modifier.fillMaxWidth().height(250.dp))
            }
        }
    )
}

@Composable
fun AltitudeChart(track: List<Location>, modifier: Modifier = Modifier) {
    // 고도 값이 있고(0이 아니고), 시간 순으로 정렬된 위치만 사용합니다.
    val locations = track.filter { it.altitude != 0.0 }.sortedBy { it.time }
    // This second check is needed because the filter can leave fewer than two points even after
    // the dialog's size check passed, and a single point cannot form a line.
    if (locations.size < 2) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text("유효한 고도 데이터가 없습니다.")
        }
        return
    }

    val chartPadding = 40.dp

    // 각 포인트까지의 누적 거리 계산
    val distances = mutableListOf(0f)
    var totalDistance = 0f
    for (i in 1 until locations.size) {
        val prevLoc = locations[i - 1]
        val currentLoc = locations[i]
        // distances[i] holds the summed straight-line metres from the first point, so legs of 120
        // m and 80 m give [0, 120, 200] and a totalDistance of 200.
        totalDistance += prevLoc.distanceTo(currentLoc)
        distances.add(totalDistance)
    }

    Canvas(
        modifier = modifier
            .background(Color.White)
            .padding(8.dp)
    ) {
        // chartPadding is reserved once on each axis, as a left margin for altitude labels and a
        // bottom strip for distance labels.
        val chartWidth = this.size.width - chartPadding.toPx()
        val chartHeight = this.size.height - chartPadding.toPx()

        // 고도 범위 계산
        val minAltitude = locations.minOf { it.altitude }
        val maxAltitude = locations.maxOf { it.altitude }
        // The range is clamped to at least 1 m so a flat track does not divide by zero, and its
        // points then lie on the bottom axis.
        val altitudeRange = (maxAltitude - minAltitude).coerceAtLeast(1.0)

        // 텍스트 그리기를 위한 Paint
        val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = 12.dp.toPx()
            color = android.graphics.Color.BLACK
        }

        // X, Y 축 그리기
        drawLine(Color.Black, start = Offset(chartPadding.toPx(), 0f), end = Offset(chartPadding.toPx(), chartHeight))
        drawLine(Color.Black, start = Offset(chartPadding.toPx(), chartHeight), end = Offset(this.size.width, chartHeight))

        // 경로 데이터 그리기
        val path = Path()
        locations.forEachIndexed { index, location ->
            val x = chartPadding.toPx() + (if (totalDistance > 0f) distances[index] / totalDistance else 0f) * chartWidth
            // Canvas y grows downward, so the scaled altitude is subtracted from chartHeight; with
            // a minimum of 100, a range of 50 and an altitude of 125, y falls at half height.
            val y = chartHeight - ((location.altitude - minAltitude) / altitudeRange * chartHeight).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, Color.Blue, style = Stroke(width = 2.dp.toPx()))

        // 축 라벨 그리기
        val canvas = this.drawContext.canvas.nativeCanvas
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText("%.1fm".format(maxAltitude), chartPadding.toPx() - 4.dp.toPx(), textPaint.textSize, textPaint)
        canvas.drawText("%.1fm".format(minAltitude), chartPadding.toPx() - 4.dp.toPx(), chartHeight, textPaint)
        textPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("0m", chartPadding.toPx(), chartHeight + textPaint.textSize, textPaint)
        // Distances above 1000 m switch to kilometres with two decimals, so 1534 m prints as
        // "1.53km".
        val distText = if (totalDistance > 1000) "%.2fkm".format(totalDistance/1000) else "%.0fm".format(totalDistance)
        canvas.drawText(distText, chartPadding.toPx() + chartWidth, chartHeight + textPaint.textSize, textPaint)
    }
}
