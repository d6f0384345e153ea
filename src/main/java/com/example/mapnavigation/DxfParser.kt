/*
 * Reads DXF drawing text as group-code/value line pairs and converts LINE, POINT, TEXT, POLYLINE
 * and LWPOLYLINE entities into map geometry in WGS84. The single parse method walks the stream one
 * pair at a time through readNextPair, which leaves the current pair in two shared fields. Each
 * entity branch consumes pairs until the next code "0" and leaves that pair in place, so the outer
 * loop dispatches it without reading again. Every coordinate goes through toLatLong with a
 * transform built once per call from the chosen projection definition.
 */
package com.example.mapnavigation

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong

class DxfParser {

    /**
     * Closed polylines go to polygons and open ones to lines, while POINT and TEXT entities become
     * points paired with their text, which is empty when no code 1 is read.
     */
    data class DxfData(
        val lines: List<List<LatLong>> = emptyList(),
        val polygons: List<List<LatLong>> = emptyList(),
        val points: List<Pair<LatLong, String>> = emptyList()
    )

    private val crsFactory = CRSFactory()
    private val transFactory = CoordinateTransformFactory()
    /**
     * Fixed target system for every conversion; only the source system varies per parse call.
     */
    private val wgs84 = crsFactory.createFromName("EPSG:4326")

    /**
     * Projection parameters keyed by EPSG code without prefix; codes not listed here fall back to
     * the "5186" entry in parse.
     */
    private val epsgDefs = mapOf(
        "5185" to "+proj=tmerc +lat_0=38 +lon_0=125 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs", 
        "5186" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs", 
        "5187" to "+proj=tmerc +lat_0=38 +lon_0=129 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs", 
        "5188" to "+proj=tmerc +lat_0=38 +lon_0=131 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5189" to "+proj=tmerc +lat_0=38 +lon_0=127.5 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",

        "5181" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5174" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5175" to "+proj=tmerc +lat_0=38 +lon_0=125 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5176" to "+proj=tmerc +lat_0=38 +lon_0=129 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs", 
        "5177" to "+proj=tmerc +lat_0=38 +lon_0=131 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",

        "2096" to "+proj=tmerc +lat_0=38 +lon_0=125.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "2097" to "+proj=tmerc +lat_0=38 +lon_0=127.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "2098" to "+proj=tmerc +lat_0=38 +lon_0=129.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs"
    )

    /**
     * Current pair is held per instance, so concurrent parse calls on one instance would overwrite
     * each other's position.
     */
    private var nextCode: String? = null
    private var nextValue: String? = null

    /**
     * Reads a code line and then a value line; a stream ending after only a code line returns
     * false and ends parsing.
     */
    private fun readNextPair(reader: BufferedReader): Boolean {
        nextCode = reader.readLine()?.trim()
        nextValue = reader.readLine()?.trim()
        return nextCode != null && nextValue != null
    }

    /**
     * The stream is read as CP949 text and is not closed here, so the caller keeps ownership of
     * it.
     */
    fun parse(inputStream: InputStream, epsgCode: String): DxfData {
        val reader = BufferedReader(InputStreamReader(inputStream, "CP949"))
        
        val lines = mutableListOf<List<LatLong>>()
        val polygons = mutableListOf<List<LatLong>>()
        val points = mutableListOf<Pair<LatLong, String>>()
        
        // An unlisted code still names the CRS "EPSG:<code>" but uses the "5186" parameters.
        val targetProj4 = epsgDefs[epsgCode] ?: epsgDefs["5186"]!! 
        val sourceCrs = crsFactory.createFromParameters("EPSG:$epsgCode", targetProj4)
        val transform = transFactory.createTransform(sourceCrs, wgs84)
        
        var hasData = readNextPair(reader)
        
        while (hasData) {
            if (nextCode == "0") {
                when (nextValue) {
                    "LINE" -> {
                        // Coordinates missing from the entity stay 0.0 and are still transformed
                        // and added.
                        var x1 = 0.0; var y1 = 0.0; var x2 = 0.0; var y2 = 0.0
                        hasData = readNextPair(reader)
                        // Stops on the next "0" pair without consuming it, so that entity header
                        // is handled by the outer loop.
                        while (hasData && nextCode != "0") {
                            when (nextCode) {
                                "10" -> x1 = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> y1 = nextValue?.toDoubleOrNull() ?: 0.0
                                "11" -> x2 = nextValue?.toDoubleOrNull() ?: 0.0
                                "21" -> y2 = nextValue?.toDoubleOrNull() ?: 0.0
                            }
                            hasData = readNextPair(reader)
                        }
                        lines.add(listOf(toLatLong(transform, x1, y1), toLatLong(transform, x2, y2)))
                    }
                    "POINT", "TEXT" -> {
                        var x = 0.0; var y = 0.0; var name = ""
                        hasData = readNextPair(reader)
                        while (hasData && nextCode != "0") {
                            when (nextCode) {
                                "10" -> x = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> y = nextValue?.toDoubleOrNull() ?: 0.0
                                "1" -> name = nextValue ?: ""
                            }
                            hasData = readNextPair(reader)
                        }
                        // TEXT and POINT share one shape; a later code "1" overwrites an earlier
                        // one.
                        points.add(toLatLong(transform, x, y) to name)
                    }
                    "POLYLINE" -> {
                        val vertices = mutableListOf<LatLong>()
                        var isClosed = false
                        hasData = readNextPair(reader)
                        while (hasData && nextCode != "0") {
                            if (nextCode == "70") {
                                val flags = nextValue?.toIntOrNull() ?: 0
                                // Bit 1 of the flags marks a closed shape: a value of 3 gives 3
                                // and 1 = 1, so closed, while 2 gives 0, so open.
                                isClosed = (flags and 1) != 0
                            }
                            hasData = readNextPair(reader)
                        }
                        // Vertices follow the header as separate VERTEX entities, each read until
                        // its own trailing "0" pair.
                        while (hasData && nextCode == "0" && nextValue == "VERTEX") {
                            var vx = 0.0; var vy = 0.0
                            hasData = readNextPair(reader)
                            while (hasData && nextCode != "0") {
                                if (nextCode == "10") vx = nextValue?.toDoubleOrNull() ?: 0.0
                                else if (nextCode == "20") vy = nextValue?.toDoubleOrNull() ?: 0.0
                                hasData = readNextPair(reader)
                            }
                            vertices.add(toLatLong(transform, vx, vy))
                        }
                        // SEQEND is skipped only when present; otherwise the current pair passes
                        // to the outer loop untouched.
                        if (hasData && nextCode == "0" && nextValue == "SEQEND") hasData = readNextPair(reader)
                        
                        // Polylines with no vertices are dropped rather than added empty.
                        if (vertices.isNotEmpty()) {
                            if (isClosed) polygons.add(vertices) else lines.add(vertices)
                        }
                    }
                    "LWPOLYLINE" -> {
                        val vertices = mutableListOf<LatLong>()
                        var isClosed = false
                        // Carries X until its Y arrives, so pairs 10/100, 20/200, 10/110, 20/210
                        // with 70/1 yield the polygon (100,200), (110,210); an X with no Y before
                        // the next X is lost.
                        var pendingX = 0.0
                        hasData = readNextPair(reader)
                        while (hasData && nextCode != "0") {
                            when (nextCode) {
                                "10" -> pendingX = nextValue?.toDoubleOrNull() ?: 0.0
                                // A Y value completes the vertex started by the preceding X value
                                "20" -> vertices.add(toLatLong(transform, pendingX, nextValue?.toDoubleOrNull() ?: 0.0))
                                "70" -> isClosed = ((nextValue?.toIntOrNull() ?: 0) and 1) != 0
                            }
                            hasData = readNextPair(reader)
                        }
                        if (vertices.isNotEmpty()) {
                            if (isClosed) polygons.add(vertices) else lines.add(vertices)
                        }
                    }
                    else -> hasData = readNextPair(reader)
                }
            } else {
                // Pairs outside a recognised entity, such as section headers, are skipped one at a
                // time.
                hasData = readNextPair(reader)
            }
        }
        
        return DxfData(lines, polygons, points)
    }

    /**
     * Projects a single source point through the given transform into WGS84.
     */
    private fun toLatLong(transform: CoordinateTransform, x: Double, y: Double): LatLong {
        val src = ProjCoordinate(x, y)
        val dst = ProjCoordinate()
        transform.transform(src, dst)
        // The projection output holds longitude in x and latitude in y, so the two are swapped to
        // fit the latitude-first LatLong.
        return LatLong(dst.y, dst.x)
    }
}
