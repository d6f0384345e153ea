/*
 * Shows an About dialog whose confirm button opens a web page through an ACTION_VIEW intent, while
 * the dismiss button and any outside dismissal call the caller's onDismissRequest, so the caller
 * decides when it closes.
 */
package com.example.mapnavigation

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun AboutDialog(onDismissRequest: () -> Unit) {
    // Read during composition, because the click lambda runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/watch/making-of"))
                    context.startActivity(intent)
                }
            ) {
                Text("제작과정영상")
            }
        },
        dismissButton = {
            Button(
                onClick = onDismissRequest
            ) {
                Text("닫기")
            }
        },
        title = {
            Text(text = "About")
        },
        text = {
            Text(text = "안녕하세요.\nGNSS 도면 측량 & 검측 도구 L-MMS입니다.")
        }
    )
}
