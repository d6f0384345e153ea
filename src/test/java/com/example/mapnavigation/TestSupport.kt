/*
 * Helpers shared by the UI tests: AppSetup grants permissions and writes app_prefs before the
 * activity exists, and AppRule extensions find Compose nodes by text or content description.
 * waitFor idles the main looper between checks so work from other threads lands, while feed and
 * answerPicker hand the activity a location fix or a picker result directly.
 */
package com.example.mapnavigation

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.android.gms.location.LocationResult
import java.io.File
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The type createAndroidComposeRule<MainActivity>() returns, so these extensions apply to each
 * test's rule.
 */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val app: Application get() = ApplicationProvider.getApplicationContext()

fun prefs() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

/** Grants the app's runtime permissions and writes app_prefs before the activity starts. */
class AppSetup(private vararg val settings: Pair<String, Any>) : TestWatcher() {
    // As the order-0 rule it runs before the compose rule launches MainActivity; values other than
    // String, Float or Boolean are skipped without error, so an Int setting would be lost.
    override fun starting(description: Description) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
        )
        val editor = prefs().edit()
        settings.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
            }
        }
        editor.commit()
    }
}

/**
 * Fails unless exactly one node has this full text; exists counts matches instead.
 */
fun AppRule.click(text: String) = onNodeWithText(text).performClick()

fun AppRule.icon(name: String) = onNodeWithContentDescription(name).performClick()

fun AppRule.menu(entry: String) {
    icon("menu")
    // Scrolls first because the entry may lie outside the visible part of the menu.
    onNodeWithText(entry).performScrollTo().performClick()
}

/**
 * onAllNodes does not fail on zero or several matches; without substring the whole text must
 * match.
 */
fun AppRule.exists(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitForText(text: String, substring: Boolean = false) = waitFor { exists(text, substring) }

/** Answers the file picker (OpenDocument or CreateDocument) that the last click started. */
fun AppRule.answerPicker(file: File) {
    val shadow = shadowOf(activity)
    // Consumes the pending picker request; receiveResult routes RESULT_OK with the file Uri back
    // to the launcher that started it.
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitForIdle()
}

fun fix(latitude: Double, longitude: Double, accuracy: Float = 3f, altitude: Double = 50.0) = Location("gps").apply {
    this.latitude = latitude
    this.longitude = longitude
    this.accuracy = accuracy
    this.altitude = altitude
    time = System.currentTimeMillis()
}

fun AppRule.feed(location: Location) {
    // Idling first lets pending UI work finish; the !! below fails if the activity has no
    // locationCallback yet.
    waitForIdle()
    activity.locationCallback!!.onLocationResult(LocationResult.create(listOf(location)))
    waitForIdle()
}

/** Waits for a condition that work on other threads fulfils through the main looper. */
fun AppRule.waitFor(condition: () -> Boolean) = waitUntil(10000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/**
 * Matches a substring of the latest toast only; null, before any toast, counts as no match.
 */
fun AppRule.waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

fun AppRule.mapView(): MapView? {
    fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
    }
    return find(activity.window.decorView)
}

/** Opens the test map (start position 37.51, 127.01) through the `map` picker. */
fun AppRule.openMap(): MapView {
    val map = File.createTempFile("test", ".map").apply { File("src/test/resources/test.map").copyTo(this, true) }
    icon("map")
    answerPicker(map)
    // Polls until the map is centred within 1e-5 of the start position, so the !! below finds a
    // view.
    waitFor { mapView()?.model?.mapViewPosition?.center?.let { it.distance(LatLong(37.51, 127.01)) < 1e-5 } == true }
    return mapView()!!
}

fun tempFile(suffix: String, text: String? = null): File =
    File.createTempFile("lmms", suffix).apply { if (text != null) writeText(text) }

/** EPSG:5186 (x east, y north) of a WGS84 point, as proj4j gives it. */
fun epsg5186(latitude: Double, longitude: Double): org.locationtech.proj4j.ProjCoordinate {
    val factory = org.locationtech.proj4j.CRSFactory()
    val transform = org.locationtech.proj4j.CoordinateTransformFactory()
        .createTransform(factory.createFromName("EPSG:4326"), factory.createFromName("EPSG:5186"))
    // proj4j takes x as longitude and y as latitude, hence the swapped order.
    return org.locationtech.proj4j.ProjCoordinate().also { transform.transform(org.locationtech.proj4j.ProjCoordinate(longitude, latitude), it) }
}

/**
 * Fails unless exactly one node can scroll to a child, then scrolls it until a node with this text
 * is shown.
 */
fun AppRule.scrollDialogTo(text: String) =
    onNode(androidx.compose.ui.test.hasScrollToNodeAction()).performScrollToNode(androidx.compose.ui.test.hasText(text))

/** Adds a POI at the position through AddPoiDialog, keeping its proposed name. */
fun AppRule.addPoi() {
    icon("poi")
    click("확인")
    waitForIdle()
}
