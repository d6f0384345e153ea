/*
 * Converts a GPX stream into an ASCII DXF drawing. The GPX is parsed fully into memory first, as
 * tracks, which also include routes, and standalone waypoints. Each longitude/latitude pair is
 * then reprojected from WGS84 into one of the fixed transverse Mercator definitions selected by
 * EPSG number. All output goes through one CP949 PrintWriter in a fixed order: header and layer
 * table, then the ENTITIES section with polylines, points and labels, then the footer that closes
 * it.
 */
package com.example.mapnavigation

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.charset.Charset
import java.util.Locale
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.xmlpull.v1.XmlPullParser

class GpxToDxfConverter {

    private val crsFactory = CRSFactory()
    private val transFactory = CoordinateTransformFactory()
    private val wgs84Proj4 = "+proj=longlat +datum=WGS84 +no_defs"
    /**
     * Source system for every transform. ProjCoordinate takes longitude as x and latitude as y, so
     * every call site builds coordinates as (lon, lat).
     */
    private val wgs84: CoordinateReferenceSystem = crsFactory.createFromParameters("EPSG:4326", wgs84Proj4)

    /**
     * Keys are bare EPSG numbers, so a caller passing "EPSG:5186" instead of "5186" gets the
     * IllegalArgumentException. Output units are metres.
     */
    private val epsgDefs = mapOf(
        "5174" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5175" to "+proj=tmerc +lat_0=38 +lon_0=125 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5176" to "+proj=tmerc +lat_0=38 +lon_0=129 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5177" to "+proj=tmerc +lat_0=38 +lon_0=131 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5181" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5185" to "+proj=tmerc +lat_0=38 +lon_0=125 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5186" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5187" to "+proj=tmerc +lat_0=38 +lon_0=129 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5188" to "+proj=tmerc +lat_0=38 +lon_0=131 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5189" to "+proj=tmerc +lat_0=38 +lon_0=127.5 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs"
    )

    /**
     * Colours are written unchanged as DXF group 62 colour index values. The streams are neither
     * opened nor closed here, so the caller owns them.
     */
    fun convertWithColors(
        inputStream: InputStream,
        outputStream: OutputStream,
        epsgCode: String,
        textSize: Double,
        trackColor: Int,
        pointColor: Int,
        textColor: Int
    ) {
        // Parsing runs before the EPSG lookup. An unsupported code is reported only after the
        // whole input has been read, but still before anything is written.
        val (tracks, individualWaypoints) = parseGpxComplex(inputStream)

        val targetProj4 = epsgDefs[epsgCode] ?: throw IllegalArgumentException("Unsupported EPSG code: $epsgCode")
        val targetProj = crsFactory.createFromParameters("EPSG:$epsgCode", targetProj4)
        val transform = transFactory.createTransform(wgs84, targetProj)

        // 인코딩 CP949 고정
        val charset = Charset.forName("CP949")
        // PrintWriter swallows IOExceptions, which is why the method ends by calling checkError
        // instead of relying on exceptions.
        val writer = PrintWriter(outputStream.bufferedWriter(charset))

        writeDxfHeaderWithTables(writer, trackColor, pointColor, textColor)

        // 1. 트랙 변환
        tracks.forEach { track ->
            if (track.points.isNotEmpty()) {
                // Only letters, digits and underscores are kept, so "My Track-1" becomes
                // "MyTrack1". A null name, or one with nothing left after filtering, falls back to
                // "GPX_TRACK". Names other than the three fixed layers are not declared in the
                // layer table, so the colour is also written on each entity.
                val layerName = track.name.orEmpty().filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "GPX_TRACK" }
                writeDxfPolyline(writer, track.points, transform, layerName, trackColor)
            }
        }

        // 2. 개별 웨이포인트 변환
        individualWaypoints.forEach { wpt ->
            val src = ProjCoordinate(wpt.lon, wpt.lat)
            val dst = ProjCoordinate()
            // Fills dst in place. x is the easting and y the northing, in metres.
            transform.transform(src, dst)

            writeDxfPoint(writer, dst.x, dst.y, "GPX_POINTS", pointColor)
            
            // The point is always written, but a label is added only for a non-empty name.
            if (!wpt.name.isNullOrEmpty()) {
                writeDxfText(writer, dst.x, dst.y, wpt.name, textSize, "GPX_TEXT", textColor)
            }
        }

        writeDxfFooter(writer)
        writer.flush()
        // checkError flushes and reports any error raised by earlier writes, so the caller sees
        // the failure as an IOException.
        if (writer.checkError()) throw IOException("DXF 파일 쓰기 오류")
    }

    /**
     * A single-pass state machine over pull-parser events. trk and rte share one name and one
     * point buffer, so both end up as Track entries. trkseg is not handled, which means all
     * segments of one trk join a single point list and become a single polyline.
     */
    private fun parseGpxComplex(inputStream: InputStream): Pair<List<Track>, List<Waypoint>> {
        val tracks = mutableListOf<Track>()
        val individualWaypoints = mutableListOf<Waypoint>()
        val parser = Xml.newPullParser()
        // With namespaces processed, parser.name is the local name, so prefixed GPX elements still
        // match the plain tag names below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        // A null encoding lets the parser take the charset from the XML declaration.
        parser.setInput(inputStream, null)

        var eventType = parser.eventType
        var currentTrackName: String? = null
        var currentTrackPoints = mutableListOf<Waypoint>()
        var currentWaypoint: Waypoint? = null
        var currentText: String? = null
        var inTrack = false
        var inRoute = false
        var inWaypoint = false

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = parser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (name) {
                        "trk" -> { inTrack = true; currentTrackName = null; currentTrackPoints = mutableListOf() }
                        "rte" -> { inRoute = true; currentTrackName = null; currentTrackPoints = mutableListOf() }
                        "wpt" -> {
                            inWaypoint = true
                            // If lat or lon is missing or not numeric, currentWaypoint stays null
                            // and the element contributes nothing, including its name.
                            val lat = getAttr(parser, "lat")?.toDoubleOrNull()
                            val lon = getAttr(parser, "lon")?.toDoubleOrNull()
                            if (lat != null && lon != null) currentWaypoint = Waypoint(lat, lon)
                        }
                        "trkpt", "rtept" -> {
                            val lat = getAttr(parser, "lat")?.toDoubleOrNull()
                            val lon = getAttr(parser, "lon")?.toDoubleOrNull()
                            if (lat != null && lon != null) {
                                currentWaypoint = Waypoint(lat, lon)
                            }
                        }
                    }
                    // Clearing text at every start tag means an empty <name/> yields a null name
                    // instead of text left over from an earlier element.
                    currentText = null
                }
                XmlPullParser.TEXT -> currentText = parser.text
                XmlPullParser.END_TAG -> {
                    when (name) {
                        "trk" -> {
                            // Tracks with no valid points are dropped. toList stores a snapshot
                            // because the buffer is replaced right after.
                            if (currentTrackPoints.isNotEmpty()) {
                                tracks.add(Track(currentTrackName, currentTrackPoints.toList()))
                            }
                            inTrack = false; currentTrackPoints = mutableListOf()
                        }
                        "rte" -> {
                            if (currentTrackPoints.isNotEmpty()) {
                                tracks.add(Track(currentTrackName, currentTrackPoints.toList()))
                            }
                            inRoute = false; currentTrackPoints = mutableListOf()
                        }
                        "trkpt", "rtept" -> {
                            currentWaypoint?.let { currentTrackPoints.add(it) }
                            currentWaypoint = null
                        }
                        "wpt" -> {
                            currentWaypoint?.let { individualWaypoints.add(it) }
                            currentWaypoint = null; inWaypoint = false
                        }
                        "name" -> {
                            // A name closes while no point is open inside a trk or rte: it becomes
                            // the track name. Otherwise it attaches to the open point. For
                            // <trk><name>A</name><trkpt ...><name>p</name></trkpt>, the track is
                            // "A" and the point "p". A name outside both cases is ignored.
                            if ((inTrack || inRoute) && !inWaypoint && currentWaypoint == null) {
                                currentTrackName = currentText?.trim()
                            } else if (currentWaypoint != null) {
                                // Waypoint is rebuilt with copy, so the name is applied to a new
                                // instance.
                                currentWaypoint = currentWaypoint!!.copy(name = currentText?.trim())
                            }
                        }
                    }
                }
            }
            eventType = parser.next()
        }
        return Pair(tracks, individualWaypoints)
    }

    private fun getAttr(parser: XmlPullParser, name: String): String? {
        // Attribute names match case-insensitively, and the first match wins.
        for (i in 0 until parser.attributeCount) {
            if (parser.getAttributeName(i).equals(name, ignoreCase = true)) return parser.getAttributeValue(i)
        }
        return null
    }

    /**
     * Declares code page ANSI_949 to match the CP949 writer. The LAYER table count of 3 matches
     * the three writeLayerDef calls. The method ends by opening ENTITIES, so every entity writer
     * must run after it and before writeDxfFooter.
     */
    private fun writeDxfHeaderWithTables(pw: PrintWriter, trackColor: Int, pointColor: Int, textColor: Int) {
        // ANSI_949 코드페이지 설정
        pw.println("0\nSECTION\n2\nHEADER\n9\n\$DWGCODEPAGE\n3\nANSI_949\n0\nENDSEC")
        pw.println("0\nSECTION\n2\nTABLES")
        pw.println("0\nTABLE\n2\nLTYPE\n70\n1\n0\nENDTAB\n0\nTABLE\n2\nLAYER\n70\n3")
        
        writeLayerDef(pw, "GPX_TRACK", trackColor)
        writeLayerDef(pw, "GPX_POINTS", pointColor)
        writeLayerDef(pw, "GPX_TEXT", textColor)
        
        pw.println("0\nENDTAB")
        pw.println("0\nENDSEC")
        pw.println("0\nSECTION\n2\nENTITIES")
    }

    private fun writeLayerDef(pw: PrintWriter, name: String, color: Int) {
        // Group 2 is the layer name, 70 holds flags (none), 62 the colour and 6 the linetype.
        pw.println("0\nLAYER\n100\nAcDbSymbolTableRecord\n100\nAcDbLayerTableRecord\n2\n$name\n70\n0\n62\n$color\n6\nCONTINUOUS")
    }

    private fun writeDxfFooter(pw: PrintWriter) {
        // Closes the ENTITIES section opened by the header.
        pw.println("0\nENDSEC\n0\nEOF")
    }

    private fun writeDxfPolyline(pw: PrintWriter, points: List<Waypoint>, transform: CoordinateTransform, layer: String, color: Int) {
        if (points.isEmpty()) return
        // Flag 70=8 marks a 3D polyline, and 66=1 says vertices follow until SEQEND. The header's
        // own coordinates are zero, and Z is always 0.
        pw.println("0\nPOLYLINE\n100\nAcDbEntity\n8\n$layer\n62\n$color\n100\nAcDb3dPolyline\n66\n1\n70\n8\n10\n0.0\n20\n0.0\n30\n0.0")
        points.forEach { pt ->
            val src = ProjCoordinate(pt.lon, pt.lat); val dst = ProjCoordinate()
            transform.transform(src, dst)
            pw.println("0\nVERTEX\n100\nAcDbEntity\n8\n$layer\n100\nAcDbVertex\n100\nAcDb3dPolylineVertex\n10")
            // Locale.US keeps the decimal point as '.' whatever the device locale, giving for
            // example 200000.123456 with six decimals.
            pw.format(Locale.US, "%.6f\n", dst.x)
            pw.println("20"); pw.format(Locale.US, "%.6f\n", dst.y)
            // Vertex flag 32 marks a 3D polyline vertex, matching the header flag.
            pw.println("30\n0.0\n70\n32")
        }
        // SEQEND ends the vertex sequence, and it carries the same layer.
        pw.println("0\nSEQEND\n8\n$layer")
    }

    private fun writeDxfPoint(pw: PrintWriter, x: Double, y: Double, layer: String, color: Int) {
        pw.println("0\nPOINT\n100\nAcDbEntity\n8\n$layer\n62\n$color\n100\nAcDbPoint\n10")
        pw.format(Locale.US, "%.6f\n", x); pw.println("20"); pw.format(Locale.US, "%.6f\n", y)
        pw.println("30\n0.0")
    }

    private fun writeDxfText(pw: PrintWriter, x: Double, y: Double, text: String, size: Double, layer: String, color: Int) {
        pw.println("0\nTEXT\n100\nAcDbEntity\n8\n$layer\n62\n$color\n100\nAcDbText\n10")
        pw.format(Locale.US, "%.6f\n", x); pw.println("20"); pw.format(Locale.US, "%.6f\n", y)
        // Group 40 is the text height, taken directly from textSize in drawing units.
        pw.println("30\n0.0\n40"); pw.format(Locale.US, "%.6f\n", size)
        // A DXF group value takes one line, so each run of CR/LF becomes a single space. For
        // example, "A\r\nB" becomes "A B".
        pw.println("1\n${text.replace(Regex("[\r\n]+"), " ")}")
    }
}
