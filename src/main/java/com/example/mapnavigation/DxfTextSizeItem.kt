/*
 * Lazy-list item for entering the DXF text size in metres, kept as a string in textSize and
 * followed by a 16 dp gap. Because the value stays text, any conversion to a number is left to
 * whoever reads textSize. Edits that fail the check are ignored, so the field keeps its last
 * accepted text, and partial values such as "." or "3." are accepted.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class DxfTextSizeItem(
    private val textSize: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(text = "글자 크기 (m)", style = MaterialTheme.typography.labelLarge)
        // Accept an empty field or an unsigned decimal number only
        OutlinedTextField(value = textSize.value, onValueChange = { s -> if (s.isEmpty()) { textSize.value = s } else if (Regex("^\\d*\\.?\\d*$").matches(s)) { textSize.value = s } }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Spacer(modifier = Modifier.height(16.dp))
    }
}
