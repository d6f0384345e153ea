/*
 * Writes the point list as a CSV file to the given Uri, with coordinates in the chosen EPSG code,
 * then shows a toast reporting success or the exception's message.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 *지점을 CSV 파일로 저장하는 Helper
 */
internal class SavePoiCsv(
    private val context: Context, private val uri: Uri, private val poiList: MutableState<List<PoiPoint>>, private val epsgCode: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // 설정된 좌표계(epsgCode)를 전달
            val csvString = createCsvPoiString(poiList.value, epsgCode.value)

            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                // UTF-8 BOM(Byte Order Mark)을 붙임
                outputStream.write(byteArrayOf(-17, -69, -65))
                // The BOM bytes go first so the file starts with them, and the CSV body follows as
                // UTF-8.
                outputStream.write(csvString.toByteArray(Charsets.UTF_8))
            }
            // Toasts are switched to the main dispatcher, whichever dispatcher invoke runs on.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "지점이 저장되었습니다.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "지점 저장 오류: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
