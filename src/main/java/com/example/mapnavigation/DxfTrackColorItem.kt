/*
 * Lazy-list item binding a color picker row to trackColor, which reads the current Int and stores
 * every new choice back into the state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DxfTrackColorItem(
    private val trackColor: MutableState<Int>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ColorPickerRow("트랙 색상", trackColor.value, { i -> trackColor.value = i })
    }
}
