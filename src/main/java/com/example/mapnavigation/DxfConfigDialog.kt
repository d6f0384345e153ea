/*
 * Shows a dialog that collects an EPSG code and a chosen DXF document, then passes both to
 * onLoadDxf. The document picker writes its result into selectedUri, and the text field edits
 * epsgCode; both live in remembered state across recompositions. The confirm button is enabled
 * only when a file is selected and the code is non-blank, and on click it checks the same
 * condition again before calling onLoadDxf and then onDismissRequest.
 */
package com.example.mapnavigation

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun DxfConfigDialog(
    onDismissRequest: () -> Unit,
    onLoadDxf: (Uri, String) -> Unit
) {
    // The code is kept as raw text and is only checked for being non-blank, so non-numeric input
    // can still reach onLoadDxf.
    var epsgCode by remember { mutableStateOf("") }
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    // Cancelling the picker returns null, which clears any file chosen earlier and disables
    // confirm again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> selectedUri = uri }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("DXF 지도 설정") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(value = epsgCode, onValueChange = { epsgCode = it }, label = { Text("EPSG 코드") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                // The generic octet-stream type is listed along with the DXF types, so files with
                // no specific DXF type can still be chosen.
                Button(onClick = { launcher.launch(arrayOf("application/dxf", "application/x-dxf", "image/vnd.dxf", "application/octet-stream")) }) { Text("DXF 파일 선택") }
                if (selectedUri != null) { Text("선택된 파일: ${selectedUri?.path}") }
            }
        },
        confirmButton = { Button(onClick = { if (selectedUri != null && epsgCode.isNotBlank()) { onLoadDxf(selectedUri!!, epsgCode); onDismissRequest() } }, enabled = selectedUri != null && epsgCode.isNotBlank()) { Text("확인") } },
        dismissButton = { Button(onClick = onDismissRequest) { Text("취소") } }
    )
}
