/*
 * UI tests that drive MainActivity through its menus and file pickers to import and export GPX,
 * GeoJSON, DXF and project files. Each test checks the outcome through toasts, dialogs, stored
 * preferences or the map view's layers.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline

@RunWith(AndroidJUnit4::class)
class FilesTest {
    /**
     * Order 0 makes AppSetup the outer rule, so it is applied before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val setup = AppSetup()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Two waypoints, A with elevation and time and B with neither, plus a named track of two timed
     * points; the load toast must report 2 of each.
     */
    private val gpx = """<?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
        <wpt lat="37.5" lon="127.0"><ele>10.0</ele><time>2024-05-01T00:00:00Z</time><name>A</name></wpt>
        <wpt lat="37.51" lon="127.01"><name>B</name></wpt>
        <trk><name>T</name><trkseg>
        <trkpt lat="37.5" lon="127.0"><ele>10.0</ele><time>2024-05-01T00:00:00Z</time></trkpt>
        <trkpt lat="37.5005" lon="127.0005"><ele>12.0</ele><time>2024-05-01T00:00:10Z</time></trkpt>
        </trkseg></trk></gpx>"""

    private fun loadGpx() {
        rule.menu("GPX 불러오기")
        rule.answerPicker(tempFile(".gpx", gpx))
        rule.waitForToast("GPX를 불러왔습니다. (트랙: 2, 지점: 2)")
    }

    private fun loadDxf(file: File) {
        rule.menu("DXF 불러오기")
        rule.onNodeWithText("EPSG 코드").performTextInput("5186")
        rule.click("DXF 파일 선택")
        rule.answerPicker(file)
        rule.click("확인")
    }

    private fun setProjectName(name: String) {
        rule.menu("설정")
        // The name field is found by its current text, which is the stored project name or Project
        // by default.
        rule.onNodeWithText(prefs().getString("project_name", "Project")!!).performTextReplacement(name)
        rule.click("저장")
    }

    @Test
    fun projectSavedAndLoadedBackRestoresItsValues() {
        loadGpx()
        setProjectName("현장A")
        rule.menu("프로젝트 저장")
        val project = tempFile(".json")
        rule.answerPicker(project)
        rule.waitForToast("프로젝트가 저장되었습니다.")
        assertTrue(project.readText().contains("\"name\":\"현장A\""))
        // After saving as 현장A, the name is changed and the track is cleared, so restored values
        // can only come from the file.
        setProjectName("현장B")
        rule.menu("트랙 삭제")
        rule.menu("프로젝트 불러오기")
        rule.answerPicker(project)
        rule.waitForToast("프로젝트 '현장A'를 불러왔습니다.")
        assertEquals("현장A", prefs().getString("project_name", null))
        rule.icon("height")
        // Expects the elevation profile without the too-short message, meaning the two-point track
        // came back from the file.
        assertTrue(rule.exists("고도 프로파일") && !rule.exists("고도 정보를 표시하기에 트랙 데이터가 부족합니다."))
        rule.click("닫기")
        rule.icon("goto_icon")
        assertTrue(rule.exists("A") && rule.exists("B"))
    }

    @Test
    fun gpxTrackAndWaypointsAreLoaded() {
        loadGpx()
        rule.icon("goto_icon")
        assertTrue(rule.exists("A") && rule.exists("B"))
        rule.click("취소")
        rule.icon("height")
        assertTrue(!rule.exists("고도 정보를 표시하기에 트랙 데이터가 부족합니다.") && !rule.exists("유효한 고도 데이터가 없습니다."))
    }

    @Test
    fun brokenGpxAndGeoJsonFilesGiveErrorToastsAndKeepTheTrack() {
        loadGpx()
        rule.menu("GPX 불러오기")
        // lat="x" is not a number and the document is cut off, so this GPX load must fail; the
        // GeoJSON below is truncated as well.
        rule.answerPicker(tempFile(".gpx", "<gpx><trk><trkseg><trkpt lat=\"x\" lon=\"127\"/>"))
        rule.waitForToast("GPX 불러오기 오류")
        rule.menu("GeoJSON 불러오기")
        rule.answerPicker(tempFile(".geojson", "{\"type\":"))
        rule.waitForToast("GeoJSON 불러오기 오류")
        rule.icon("height")
        // The track loaded first must survive both failed imports.
        assertTrue(!rule.exists("고도 정보를 표시하기에 트랙 데이터가 부족합니다."))
    }

    @Test
    fun dxfExportedFromTrackAndPoisLoadsBackAtTheirPlaces() {
        val mapView = rule.openMap()
        loadGpx()
        rule.menu("DXF 저장")
        rule.click("저장")
        val dxf = tempFile(".dxf")
        rule.answerPicker(dxf)
        rule.waitForToast("DXF가 저장되었습니다.")
        // DXF is written as pairs of lines, a group code and then a value, so chunking by two lets
        // the TABLE and ENDTAB markers be counted for balance.
        val pairs = dxf.readLines().chunked(2)
        assertEquals(pairs.count { it == listOf("0", "TABLE") }, pairs.count { it == listOf("0", "ENDTAB") })
        rule.menu("트랙 삭제")
        // The track and both POIs are deleted, so everything on the map afterwards comes from the
        // DXF.
        for (name in listOf("A", "B")) {
            rule.icon("goto_icon")
            rule.click(name)
            rule.click("삭제")
        }
        loadDxf(dxf)
        rule.waitForToast("DXF를 불러왔습니다. (선: 1, 면: 0, 점: 4)")
        rule.waitFor {
            mapView.layerManager.layers.filterIsInstance<Polyline>().any {
                // The track must come back as a two-point polyline whose ends match the GPX points
                // within 1e-7.
                it.latLongs.size == 2 && it.latLongs[0].distance(LatLong(37.5, 127.0)) < 1e-7 && it.latLongs[1].distance(LatLong(37.5005, 127.0005)) < 1e-7
            }
        }
        rule.icon("goto_icon")
        rule.click("A")
        // POI A's dialog must show its position projected to EPSG 5186 with three decimals.
        epsg5186(37.5, 127.0).let { assertTrue(rule.exists(String.format(Locale.US, "%.3f", it.x)) && rule.exists(String.format(Locale.US, "%.3f", it.y))) }
    }

    @Test
    fun closedLwPolylineAndTextBecomeAPolygonAndAPoi() {
        val dxf = tempFile(".dxf")
        // Group 70 value 1 marks the LWPOLYLINE closed, and 90 gives its four vertices; TEXT
        // carries its string in group 1. The CP949 encoding checks that the Korean label survives
        // the import.
        dxf.writeText(
            listOf(
                "0", "SECTION", "2", "ENTITIES",
                "0", "LWPOLYLINE", "8", "0", "90", "4", "70", "1",
                "10", "200000", "20", "550000", "10", "200010", "20", "550000",
                "10", "200010", "20", "550010", "10", "200000", "20", "550010",
                "0", "TEXT", "8", "0", "10", "200005", "20", "550005", "40", "1.0", "1", "기준점",
                "0", "ENDSEC", "0", "EOF"
            ).joinToString("\n"),
            charset("CP949")
        )
        loadDxf(dxf)
        // The closed polyline must count as a face rather than a line, and the TEXT entity as one
        // point.
        rule.waitForToast("DXF를 불러왔습니다. (선: 0, 면: 1, 점: 1)")
        rule.icon("goto_icon")
        assertTrue(rule.exists("기준점"))
    }

    @Test
    fun geoJsonLineStringAndPolygonAreDrawnAsReferences() {
        val mapView = rule.openMap()
        // GeoJSON lists longitude before latitude; the polygon ring repeats its first position,
        // giving four points.
        val geoJson = """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[[127.0,37.5],[127.001,37.501],[127.002,37.5]]}},
            {"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[[127.0,37.5],[127.001,37.5],[127.001,37.501],[127.0,37.5]]]}}]}"""
        rule.menu("GeoJSON 불러오기")
        rule.answerPicker(tempFile(".geojson", geoJson))
        rule.waitFor { mapView.layerManager.layers.filterIsInstance<Polygon>().size == 1 }
        // The ring keeps all four positions, including the closing one, and the three-point
        // LineString becomes a single polyline.
        assertEquals(4, mapView.layerManager.layers.filterIsInstance<Polygon>().single().latLongs.size)
        assertEquals(1, mapView.layerManager.layers.filterIsInstance<Polyline>().count { it.latLongs.size == 3 })
    }
}
