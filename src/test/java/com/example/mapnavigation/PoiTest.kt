/*
 * Tests the POI features through the UI under Robolectric: location fixes go straight into the
 * activity's callback, POIs are added under their proposed names, and the goto list, the guidance
 * line on the map and CSV and GPX export are checked. addTwoPois adds points 0.0001° of latitude
 * apart and leaves the second fix as the current position.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Polyline

@RunWith(AndroidJUnit4::class)
class PoiTest {
    @get:Rule(order = 0)
    val setup = AppSetup("altitude_offset" to 1.5f)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun addTwoPois() {
        rule.feed(fix(37.5, 127.0))
        rule.addPoi()
        rule.feed(fix(37.5001, 127.0))
        rule.addPoi()
    }

    @Test
    fun addedPoisAppearInTheListAndBadFixesOrBlankNamesAreRefused() {
        // Accuracy 20 m, instead of fix's default 3, is expected to be refused with the toast
        // below.
        rule.feed(fix(37.5, 127.0, accuracy = 20f))
        rule.icon("poi")
        rule.click("확인")
        rule.waitForToast("위치 오차가 너무 큽니다.")
        rule.click("취소")
        rule.feed(fix(37.5, 127.0))
        rule.icon("poi")
        rule.onNodeWithText("POI_001").performTextReplacement(" ")
        rule.click("확인")
        rule.waitForToast("POI 이름을 입력해주세요.")
        rule.click("취소")
        addTwoPois()
        rule.icon("goto_icon")
        // From the last fix at 37.5001, POI_001 at 37.5 is about 11.1 m away (0.0001° of
        // latitude), shown as 11m, while POI_002 sits on the fix at 0m.
        assertTrue(rule.exists("POI_001 (11m)"))
        assertTrue(rule.exists("POI_002 (0m)"))
    }

    @Test
    fun poiChosenInTheListBecomesTheDestinationAndADeletedOneLeavesIt() {
        val mapView = rule.openMap()
        addTwoPois()
        // Guidance is taken to be a visible two-point polyline ending within 1e-6 of the target,
        // checked anew at each call.
        fun guidanceTo(target: LatLong) = mapView.layerManager.layers.filterIsInstance<Polyline>()
            .any { it.isVisible && it.latLongs.size == 2 && it.latLongs[1].distance(target) < 1e-6 }
        rule.icon("goto_icon")
        rule.click("POI_001 (11m)")
        rule.click("목적지로 설정")
        rule.waitForIdle()
        assertTrue(guidanceTo(LatLong(37.5, 127.0)))
        rule.icon("goto_icon")
        rule.click("POI_001 (11m)")
        rule.click("삭제")
        rule.waitForIdle()
        assertFalse(guidanceTo(LatLong(37.5, 127.0)))
        rule.icon("goto_icon")
        assertFalse(rule.exists("POI_001", substring = true))
        assertTrue(rule.exists("POI_002 (0m)"))
    }

    @Test
    fun poisSavedAsCsvCarryEpsg5186CoordinatesAndTheAltitudeOffset() {
        addTwoPois()
        rule.menu("CSV 지점 저장")
        val csv = tempFile(".csv")
        rule.answerPicker(csv)
        rule.waitForToast("지점이 저장되었습니다.")
        // Strips the byte order mark so the header compares equal, and trim drops the trailing
        // newline.
        val lines = csv.readText().removePrefix("\uFEFF").trim().lines()
        assertEquals("이름,X,Y,고도,오차,시각", lines[0])
        // Locale.US keeps a dot as decimal point, and only a prefix is compared because the time
        // column varies.
        epsg5186(37.5, 127.0).let { assertTrue(lines[1].startsWith(String.format(Locale.US, "POI_001,%.3f,%.3f,51.500,3.0,", it.x, it.y))) }
        epsg5186(37.5001, 127.0).let { assertTrue(lines[2].startsWith(String.format(Locale.US, "POI_002,%.3f,%.3f,", it.x, it.y))) }
    }

    @Test
    fun poisSavedAsGpxAreReadBackByTheGpxLoad() {
        addTwoPois()
        rule.menu("GPX 지점 저장")
        val gpx = tempFile(".gpx")
        rule.answerPicker(gpx)
        rule.waitForToast("지점이 저장되었습니다.")
        rule.menu("GPX 불러오기")
        rule.answerPicker(gpx)
        rule.waitForToast("GPX를 불러왔습니다. (트랙: 0, 지점: 2)")
        rule.icon("goto_icon")
        // Two matches: the POI_002 added at the start and its copy read back from the file, both
        // on the current fix; click would fail here, as it needs exactly one.
        assertEquals(2, rule.onAllNodes(androidx.compose.ui.test.hasText("POI_002 (0m)")).fetchSemanticsNodes().size)
    }
}
