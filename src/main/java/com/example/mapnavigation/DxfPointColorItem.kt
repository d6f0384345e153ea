/*
 * Shows a labelled color picker row as a lazy-list item; the row reads pointColor, and each picked
 * Int color is written straight back into it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DxfPointColorItem(
    private val pointColor: MutableState<Int>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ColorPickerRow("포인트 색상", pointColor.value, { i -> pointColor.value = i })
    }
}
