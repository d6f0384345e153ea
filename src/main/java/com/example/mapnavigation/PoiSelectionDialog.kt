/*
 * Shows a dialog for choosing a waypoint from saved points, which the user can sort by name or by
 * distance from the current position. The sort mode is local Compose state, and the sorted list is
 * recomputed only when the list, the mode or the location changes. Tapping a row reports that
 * point and then closes the dialog. The confirm button runs only the stop callback and leaves
 * closing to the caller.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PoiSelectionDialog(
    poiList: List<PoiPoint>,
    currentLocation: Location?, // 현재 위치를 받음
    onPoiSelected: (PoiPoint) -> Unit,
    onStopNavigation: () -> Unit, // 네비게이션 중단 콜백
    onDismissRequest: () -> Unit
) {
    // 정렬 상태: "이름순" 또는 "거리순"
    var sortMode by remember { mutableStateOf("이름순") }

    // 정렬된 리스트 (거리순인데 현재 위치가 없으면 원래 순서 유지)
    val sortedPoiList = remember(poiList, sortMode, currentLocation) {
        if (sortMode == "거리순") {
            if (currentLocation != null) {
                // sortedBy is stable, so points at equal distance keep their input order;
                // distanceTo gives metres as a Float.
                poiList.sortedBy { poi -> poi.location.distanceTo(currentLocation) }
            } else {
                poiList
            }
        } else {
            // Names are compared with String's natural ordering, which is by character code and
            // not locale-aware, so for example uppercase letters sort before lowercase ones.
            poiList.sortedBy { it.name }
        }
    }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("경유 지점 선택") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 정렬 라디오 버튼
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    RadioButton(
                        selected = sortMode == "이름순",
                        onClick = { sortMode = "이름순" }
                    )
                    Text("이름순")
                    // If distance mode is already chosen and the location later becomes null, this
                    // button stays selected but disabled, and the list falls back to input order.
                    RadioButton(
                        selected = sortMode == "거리순",
                        onClick = { sortMode = "거리순" },
                        enabled = currentLocation != null
                    )
                    Text("거리순")
                }

                Spacer(Modifier.height(8.dp))

                // Testing poiList instead of sortedPoiList gives the same result, because sorting
                // never changes the size.
                if (poiList.isEmpty()) {
                    Text("저장된 지점이 없습니다.")
                } else {
                    // 정렬된 리스트를 사용
                    LazyColumn {
                        items(sortedPoiList) { poi ->
                            val distanceText = if (currentLocation != null) {
                                val distanceMeters = poi.location.distanceTo(currentLocation)
                                // For example, 850.7 m is truncated to " (850m)", and 1234 m
                                // becomes " (1.23km)"; String.format uses the default locale, so
                                // the decimal separator may be a comma.
                                if (distanceMeters < 1000) {
                                    " (${distanceMeters.toInt()}m)"
                                } else {
                                    " (${String.format("%.2f", distanceMeters / 1000.0)}km)"
                                }
                            } else {
                                ""
                            }
                            ListItem(
                                headlineContent = { Text(poi.name + distanceText) },
                                modifier = Modifier.clickable {
                                    // The selection callback runs before the dismiss, so the
                                    // caller receives the point while the dialog is still open.
                                    onPoiSelected(poi)
                                    onDismissRequest() // 클릭 후 다이얼로그 닫기
                                }
                            )
                            Divider()
                        }
                    }
                }
            }
        },
        confirmButton = {
            // 네비게이션 중단 버튼
            Button(onClick = onStopNavigation) {
                // This does not dismiss the dialog itself.
                Text("경유지 초기화")
            }
        },
        dismissButton = {
            // "취소" 버튼
            Button(onClick = onDismissRequest) {
                Text("취소")
            }
        }
    )
}
