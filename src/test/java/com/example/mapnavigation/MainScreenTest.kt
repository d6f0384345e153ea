/*
 * UI tests of the main screen: opening a map and a theme, phone fixes for position and recording,
 * dragging the map, coordinate settings, calibration, track restore after recreation and the about
 * dialog. Each test checks on-screen texts, preferences or map layers.
 */
package com.example.mapnavigation

import android.content.Intent
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    /**
     * Sets a one-second recording interval, which the 1.1 s sleeps below are sized to exceed.
     */
    @get:Rule(order = 0)
    val setup = AppSetup("recording_interval" to 1f)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val tooShort = "고도 정보를 표시하기에 트랙 데이터가 부족합니다."

    /**
     * Expected dialog texts: the fix projected to EPSG 5186 and printed with three decimals, like
     * the POI fields.
     */
    private fun xy(latitude: Double, longitude: Double) =
        epsg5186(latitude, longitude).let { String.format(Locale.US, "%.3f", it.x) to String.format(Locale.US, "%.3f", it.y) }

    @Test
    fun mapPickedWithTheMapIconIsShownAtItsStartPosition() {
        val mapView = rule.openMap()
        // Opening a map must start at zoom 17 and store its location as a file: URI.
        assertEquals(17, mapView.model.mapViewPosition.zoomLevel.toInt())
        assertFalse(rule.exists("지도 파일(.map)을 선택해주세요."))
        assertEquals(prefs().getString("map_uri", null)?.startsWith("file:"), true)
        val layer = mapView.layerManager.layers.filterIsInstance<TileRendererLayer>().single()
        rule.icon("theme")
        rule.answerPicker(tempFile(".xml", "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\"/>"))
        // A new theme must replace the renderer layer with a different instance, which is why the
        // check compares identity.
        rule.waitFor { mapView.layerManager.layers.filterIsInstance<TileRendererLayer>().singleOrNull().let { it != null && it !== layer } }
        assertEquals(prefs().getString("theme_uri", null)?.startsWith("file:"), true)
    }

    @Test
    fun phoneFixBecomesThePositionAndIsRecordedByTheInterval() {
        rule.icon("record")
        // Three fixes arrive within one interval, so the test expects the profile to stay too
        // short until after the sleep.
        rule.feed(fix(37.5, 127.0, altitude = 10.0))
        rule.feed(fix(37.6, 127.1, accuracy = 31f))
        rule.feed(fix(37.5001, 127.0, altitude = 12.0))
        rule.icon("height")
        assertTrue(rule.exists(tooShort))
        rule.click("닫기")
        Thread.sleep(1100)
        rule.feed(fix(37.5002, 127.0, altitude = 14.0))
        rule.icon("height")
        assertFalse(rule.exists(tooShort))
        assertTrue(rule.exists("고도 프로파일"))
        rule.click("닫기")
        rule.icon("poi")
        val (x, y) = xy(37.5002, 127.0)
        // The POI dialog must show the latest fix in projected coordinates.
        assertTrue(rule.exists(x) && rule.exists(y))
    }

    @Test
    fun dragOnTheMapEntersExploreMode() {
        val mapView = rule.openMap()
        // A 200-pixel move between the down and move events counts as a drag; the POI dialog must
        // then warn that it shows cursor coordinates.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300f, 300f, 0))
        rule.waitForIdle()
        rule.icon("poi")
        assertTrue(rule.exists("주의: 현재위치의 좌표가 아닌 커서좌표입니다."))
    }

    @Test
    fun settingsSavedWithLongitudeLatitudeChangeThePoiFields() {
        rule.feed(fix(37.5, 127.0))
        rule.menu("설정")
        rule.scrollDialogTo("좌표계")
        rule.click("GRS80 중부원점")
        // Switching to geographic coordinates turns the POI labels into the 4326 axis names and
        // prints longitude with seven decimals.
        rule.click("경위도")
        rule.click("저장")
        rule.icon("poi")
        assertTrue(rule.exists("경도") && rule.exists("위도"))
        assertTrue(rule.exists("127.0000000"))
    }

    @Test
    fun calibrationMovesThePositionOntoTheDestinationUntilCleared() {
        rule.feed(fix(37.5, 127.0))
        rule.icon("poi")
        val (x, _) = xy(37.5, 127.0)
        // Shifting the POI's X by 10 places it 10 m from the fix, hence the label POI_001 (10m).
        rule.onNodeWithText(x).performTextReplacement(String.format(Locale.US, "%.3f", x.toDouble() + 10))
        rule.click("확인")
        rule.icon("goto_icon")
        rule.click("POI_001 (10m)")
        rule.click("목적지로 설정")

        rule.menu("설정")
        rule.scrollDialogTo("보정 설정")
        rule.click("보정 설정")
        assertTrue(rule.exists("상태: 사용 중"))
        assertTrue(prefs().getBoolean("is_calibrated", false))
        rule.click("취소")
        rule.feed(fix(37.5, 127.0))
        rule.icon("goto_icon")
        // With calibration on, the same fix is mapped onto the destination, so the distance drops
        // to 0 m; clearing calibration brings back 10 m.
        assertTrue(rule.exists("POI_001 (0m)"))
        rule.click("취소")

        rule.menu("설정")
        rule.scrollDialogTo("보정 해제")
        rule.click("보정 해제")
        assertTrue(rule.exists("상태: 미사용"))
        rule.click("취소")
        rule.feed(fix(37.5, 127.0))
        rule.icon("goto_icon")
        assertTrue(rule.exists("POI_001 (10m)"))
    }

    @Test
    fun calibrationWithoutDestinationIsRefused() {
        rule.feed(fix(37.5, 127.0))
        rule.menu("설정")
        rule.scrollDialogTo("보정 설정")
        rule.click("보정 설정")
        // Without a destination, a toast mentioning 목적지 is expected and the status stays unused.
        rule.waitForToast("목적지")
        assertTrue(rule.exists("상태: 미사용"))
    }

    @Test
    fun previousTrackIsRestoredAfterARestart() {
        rule.icon("record")
        rule.feed(fix(37.5, 127.0, altitude = 10.0))
        Thread.sleep(1100)
        rule.feed(fix(37.5001, 127.0, altitude = 12.0))
        rule.icon("stop")
        rule.waitForIdle()
        // Recreating the activity after stopping must bring back the recorded two-point track.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        rule.icon("height")
        assertTrue(rule.exists("고도 프로파일"))
        assertFalse(rule.exists(tooShort))
    }

    @Test
    fun aboutOpensItsDialogAndItsButtonStartsAViewIntent() {
        rule.menu("정보")
        rule.click("제작과정영상")
        // Robolectric's shadow records the started intent, whose action must be ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
    }
}
