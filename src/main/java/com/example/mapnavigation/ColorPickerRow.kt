/*
 * Emits a label, a row of seven 32 dp colour swatches and a spacer, and reports a tap as the
 * swatch's 1-based position in the colour list.
 */
package com.example.mapnavigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ColorPickerRow(label: String, color: Int, onColorSelected: (Int) -> Unit) {
    // AutoCAD Color Index 1-7
    val colors = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.White)
    // The label, row and spacer go straight into the caller's layout with no wrapping Column, so
    // the caller decides how they stack.
    Text(text = label, style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        colors.forEachIndexed { index, swatch ->
            val aci = index + 1
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(swatch)
                    .border(if (aci == color) 3.dp else 1.dp, Color.Black)
                    .clickable { onColorSelected(aci) }
            )
        }
    }
    Spacer(modifier = Modifier.height(16.dp))
}
