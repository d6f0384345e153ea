/*
 * Renders the coordinate-system picker as one lazy-list item: a label, an exposed dropdown whose
 * open state lives in epsgExpanded, and a 16 dp gap. The dropdown contents are drawn by
 * DxfEpsgDropdown, which is handed the same epsg and epsgExpanded states along with the option
 * list.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DxfEpsgItem(
    private val epsgExpanded: MutableState<Boolean>,
    private val epsg: MutableState<String>,
    private val epsgOptions: List<String>
) : @Composable (LazyItemScope) -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(text = "좌표계 선택", style = MaterialTheme.typography.labelLarge)
        // Each expand request flips the flag, so a tap on an open box closes it.
        ExposedDropdownMenuBox(expanded = epsgExpanded.value, onExpandedChange = { epsgExpanded.value = !epsgExpanded.value }, content = { DxfEpsgDropdown(epsg, epsgExpanded, epsgOptions).invoke(this) })
        Spacer(modifier = Modifier.height(16.dp))
    }
}
