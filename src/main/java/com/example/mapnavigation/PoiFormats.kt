/*
 * Turns POIs and recorded tracks into CSV or GPX text, and reads GPX back into a track and a POI
 * list. CSV rows project each WGS84 position into the chosen EPSG system through proj4j, while GPX
 * keeps latitude and longitude. Both GPX builders share gpxPoint, so waypoints and track points
 * carry the same fields.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.text.TextUtils
import android.util.Xml
import java.io.InputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.xmlpull.v1.XmlPullParser

private const val GPX_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<gpx version=\"1.1\" creator=\"L-MMS\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"

fun xCoordLabel(epsgCode: String): String = if (epsgCode == "4326") "경도" else "X"

fun yCoordLabel(epsgCode: String): String = if (epsgCode == "4326") "위도" else "Y"

fun createCsvPoiString(pois: List<PoiPoint>, epsgCode: String): String {
    val crsFactory = CRSFactory()
    // Code 4326 needs no transform, since POI locations are already in that system; then projected
    // stays empty and the raw longitude/latitude coordinate is used instead.
    val transform = if (epsgCode == "4326") null else CoordinateTransformFactory().createTransform(
        crsFactory.createFromName("EPSG:4326"),
        crsFactory.createFromName("EPSG:$epsgCode")
    )
    // Degrees keep seven decimals and projected values three, so a longitude of 127.0 prints as
    // 127.0000000 under 4326.
    val coordFormat = if (epsgCode == "4326") "%.7f" else "%.3f"
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return buildString {
        append("이름,${xCoordLabel(epsgCode)},${yCoordLabel(epsgCode)},고도,오차,시각\n")
        pois.forEach { poi ->
            val coord = ProjCoordinate(poi.location.longitude, poi.location.latitude)
            val projected = ProjCoordinate()
            transform?.transform(coord, projected)
            val point = if (transform == null) coord else projected
            // Names holding a comma, quote, CR or LF are quoted with inner quotes doubled, so a"b
            // becomes "a""b" and stays in one column.
            append(if (poi.name.any { it in ",\"\r\n" }) "\"${poi.name.replace("\"", "\"\"")}\"" else poi.name).append(',')
            // Locale.US keeps a decimal point here, because a decimal comma would split each
            // number across two columns.
            append(String.format(Locale.US, "$coordFormat,$coordFormat,%.3f,%.1f,", point.x, point.y, poi.location.altitude, poi.location.accuracy))
            append(dateFormat.format(Date(poi.location.time))).append('\n')
        }
    }
}

/**
 * Track points pass a null name and so get no name element; Instant prints the time as ISO-8601
 * UTC, for example 1970-01-01T00:00:00Z for time 0.
 */
private fun gpxPoint(tag: String, location: Location, name: String?): String = buildString {
    append(String.format(Locale.US, "<%s lat=\"%.8f\" lon=\"%.8f\">", tag, location.latitude, location.longitude))
    append(String.format(Locale.US, "<ele>%.3f</ele>", location.altitude))
    append("<time>${Instant.ofEpochMilli(location.time)}</time>")
    if (name != null) append("<name>${TextUtils.htmlEncode(name)}</name>")
    append("</$tag>\n")
}

fun createGpxPoiString(pois: List<PoiPoint>): String =
    GPX_HEADER + pois.joinToString("") { gpxPoint("wpt", it.location, it.name) } + "</gpx>\n"

fun createFullGpxString(track: List<Location>, pois: List<PoiPoint>): String = buildString {
    append(GPX_HEADER)
    if (track.isNotEmpty()) {
        append("<trk><trkseg>\n")
        track.forEach { append(gpxPoint("trkpt", it, null)) }
        append("</trkseg></trk>\n")
    }
    pois.forEach { append(gpxPoint("wpt", it.location, it.name)) }
    append("</gpx>\n")
}

/**
 * coroutineScope runs the block on the caller's dispatcher and does not switch threads, so the
 * caller must already be on the main thread for the toast.
 */
suspend fun poiGpxSavedToast(context: Context) =
    coroutineScope(PoiGpxSavedToast(context))

suspend fun poiGpxErrorToast(context: Context, e: Exception) =
    coroutineScope(PoiGpxErrorToast(context, e))

/**
 * A start tag of trkpt, rtept or wpt opens a point, the ele, time and name end tags fill it, and
 * the point's own end tag files it as a track point or a POI. A non-numeric lat, lon or ele, or an
 * unparsable time, throws out of the function, so no partial result is returned.
 */
fun parseGpx(inputStream: InputStream): Pair<List<Location>, List<PoiPoint>> {
    val track = mutableListOf<Location>()
    val pois = mutableListOf<PoiPoint>()
    val parser = Xml.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
    parser.setInput(inputStream, null)
    var point: Location? = null
    var name = ""
    var text = ""
    while (parser.eventType != XmlPullParser.END_DOCUMENT) {
        when (parser.eventType) {
            XmlPullParser.START_TAG -> {
                if (parser.name in listOf("trkpt", "rtept", "wpt")) {
                    point = Location("gpx").apply {
                        latitude = parser.getAttributeValue(null, "lat").toDouble()
                        longitude = parser.getAttributeValue(null, "lon").toDouble()
                    }
                    name = ""
                }
                // Reset on every start tag so that, at an end tag, text holds only that element's
                // own trimmed content.
                text = ""
            }
            XmlPullParser.TEXT -> text = parser.text.trim()
            XmlPullParser.END_TAG -> when (parser.name) {
                "ele" -> point?.altitude = text.toDouble()
                "time" -> point?.time = Instant.parse(text).toEpochMilli()
                "name" -> name = text
                "trkpt", "rtept" -> {
                    point?.let { track.add(it) }
                    point = null
                }
                "wpt" -> {
                    point?.let { pois.add(PoiPoint(it, name.ifBlank { "GPX Point" })) }
                    point = null
                }
            }
        }
        parser.next()
    }
    return track to pois
}
