/*
 * Content for an ExposedDropdownMenuBox that shows the chosen EPSG code in a read-only field and
 * lets the user pick another from a fixed list. The selection and the open flag are MutableState
 * objects owned by the caller, so the box's own expand toggle and this menu share epsgExpanded.
 * Callers invoke the object with their box scope.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
internal class DxfEpsgDropdown(
    private val epsg: MutableState<String>,
    private val epsgExpanded: MutableState<Boolean>,
    private val epsgOptions: List<String>
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // menuAnchor and ExposedDropdownMenu are members of the box scope, so they only resolve
        // inside this with block.
        with(scope) {
            // The field shows the code with an "EPSG:" prefix while the state holds the bare code.
            // An empty onValueChange plus readOnly means only the menu can change it.
            OutlinedTextField(
                value = "EPSG:${epsg.value}",
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = epsgExpanded.value) },
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
            )
            ExposedDropdownMenu(expanded = epsgExpanded.value, onDismissRequest = { epsgExpanded.value = false }) {
                // Picking an item stores the bare code and closes the menu in one click.
                epsgOptions.forEach { code ->
                    DropdownMenuItem(text = { Text("EPSG:$code") }, onClick = { epsg.value = code; epsgExpanded.value = false })
                }
            }
        }
    }
}
