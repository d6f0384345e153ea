/*
 * Reads GeoJSON from a content URI, collects line geometries and polygon outer rings as LatLong
 * lists, and hands both to ApplyLoadedGeoJson on the main thread. It accepts a FeatureCollection,
 * a single Feature or a bare geometry, and skips other geometry types such as Point. Any exception
 * is printed and shown in a long toast, and the reference states are left untouched.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.model.LatLong

suspend fun loadReferenceLineFromGeoJson(
    context: Context,
    uri: Uri,
    referenceLines: MutableState<List<List<LatLong>>>,
    referencePolygons: MutableState<List<List<LatLong>>>
) {
    try {
        // If the stream cannot be opened, the function returns with no toast.
        val json = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: return
        val lines = mutableListOf<List<LatLong>>()
        val polygons = mutableListOf<List<LatLong>>()
        // GeoJSON positions are [longitude, latitude], so [127.0, 37.5] becomes LatLong(37.5,
        // 127.0). Any third value is ignored.
        fun points(array: JsonArray) = array.map { LatLong(it.asJsonArray[1].asDouble, it.asJsonArray[0].asDouble) }
        fun addGeometry(geometry: JsonObject) {
            val coordinates = geometry.getAsJsonArray("coordinates")
            // Only ring 0, the outer ring, of each polygon is kept, so holes are dropped.
            when (geometry.get("type").asString) {
                "LineString" -> lines.add(points(coordinates))
                "MultiLineString" -> coordinates.forEach { lines.add(points(it.asJsonArray)) }
                "Polygon" -> polygons.add(points(coordinates[0].asJsonArray))
                "MultiPolygon" -> coordinates.forEach { polygons.add(points(it.asJsonArray[0].asJsonArray)) }
            }
        }
        val root = JsonParser.parseString(json).asJsonObject
        when (root.get("type").asString) {
            "FeatureCollection" -> root.getAsJsonArray("features").forEach { (it.asJsonObject.get("geometry") as? JsonObject)?.let { geometry -> addGeometry(geometry) } }
            "Feature" -> (root.get("geometry") as? JsonObject)?.let { addGeometry(it) }
            else -> addGeometry(root)
        }
        withContext(Dispatchers.Main, ApplyLoadedGeoJson(lines, polygons, referenceLines, referencePolygons))
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "GeoJSON 불러오기 오류: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
