/*
 * Lazy-list item with a color picker row bound to textColor: the row shows its current value, and
 * each pick overwrites it.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DxfTextColorItem(
    private val textColor: MutableState<Int>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ColorPickerRow("텍스트 색상", textColor.value, { i -> textColor.value = i })
    }
}
