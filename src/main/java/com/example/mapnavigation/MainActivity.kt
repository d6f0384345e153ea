/*
 * Hosts the app's single Compose screen. It restores project state from shared preferences, feeds
 * it from the Ntrip/Bluetooth client callbacks, the fused phone location provider and the rotation
 * sensor, and draws a toolbar, a status row and the map. Nearly all state lives in remembered
 * MutableState holders inside MainScreen. These holders are handed to the dialogs, document
 * launchers and loader or saver blocks, so all of them read and write the same values. File work
 * starts on Dispatchers.IO, and DXF and GeoJSON results are applied back on the main thread.
 * Tracks, POIs and the map and theme URIs are written back to preferences whenever they change.
 */
package com.example.mapnavigation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * Metres. It converts metre offsets to degree deltas in offset and degree differences back to
 * metres in the calibration handler, so the two directions match.
 */
private const val EARTH_RADIUS = 6378137.0

/**
 * Moves a point x metres east and y metres north with a flat-earth approximation scaled by
 * cos(latitude). For example, y = 111.32 adds about 0.001° of latitude. At latitude 60° (cos =
 * 0.5), x = 111.32 adds about 0.002° of longitude. Near the poles the cosine approaches zero and
 * the longitude change grows without bound.
 */
fun LatLong.offset(x: Double, y: Double): LatLong = LatLong(
    latitude + Math.toDegrees(y / EARTH_RADIUS),
    longitude + Math.toDegrees(x / (EARTH_RADIUS * cos(Math.toRadians(latitude))))
)

/**
 * Returns a shifted copy. The copy constructor keeps altitude, time, accuracy, bearing and the
 * other fields, and only latitude and longitude are replaced, so the input Location is not
 * modified.
 */
fun applyCalibration(location: Location, calOffsetX: Float, calOffsetY: Float): Location {
    val moved = LatLong(location.latitude, location.longitude).offset(calOffsetX.toDouble(), calOffsetY.toDouble())
    return Location(location).apply {
        latitude = moved.latitude
        longitude = moved.longitude
    }
}

/**
 * Only latitude, longitude, altitude, time, accuracy and bearing are passed to the JSON form.
 * toLocation restores those six under the provider name "restored".
 */
private fun Location.toSerializable() = SerializableLocation(latitude, longitude, altitude, time, accuracy, bearing)

private fun SerializableLocation.toLocation() = Location("restored").also {
    it.latitude = latitude
    it.longitude = longitude
    it.altitude = altitude
    it.time = time
    it.accuracy = accuracy
    it.bearing = bearing
}

class MainActivity : ComponentActivity() {
    /**
     * Holds the phone location callback while fused updates are registered, and is reset to null
     * when that registration is disposed.
     */
    var locationCallback: LocationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mapsforge graphic factory is created before setContent so it exists before any map
        // view is composed.
        AndroidGraphicFactory.createInstance(application)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) { MainScreen() }
            }
        }
    }

    @Composable
    fun MainScreen() {
        val context = LocalContext.current
        // Every persisted value below is read from this file once, when the screen first composes.
        // After that the MutableState holders are the working copies until something writes them
        // back.
        val preferences = remember { getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
        val gson = remember { Gson() }
        val scope = rememberCoroutineScope()

        val projectName = remember { mutableStateOf(preferences.getString("project_name", "Project") ?: "Project") }
        // The default "5186" also appears in the settings dismiss handler, so both places must
        // keep the same default.
        val epsgCode = remember { mutableStateOf(preferences.getString("epsg_code", "5186") ?: "5186") }
        val mapOffsetX = remember { mutableStateOf(preferences.getFloat("map_offset_x", 0f)) }
        val mapOffsetY = remember { mutableStateOf(preferences.getFloat("map_offset_y", 0f)) }
        val altitudeOffset = remember { mutableStateOf(preferences.getFloat("altitude_offset", 0f)) }
        // The calibration flag and its east/north offsets in metres are persisted together by the
        // calibration handlers in SettingsDialog below.
        val isCalibrationEnabled = remember { mutableStateOf(preferences.getBoolean("is_calibrated", false)) }
        val calOffsetX = remember { mutableStateOf(preferences.getFloat("cal_offset_x", 0f)) }
        val calOffsetY = remember { mutableStateOf(preferences.getFloat("cal_offset_y", 0f)) }
        // Seconds between recorded points; onLocation multiplies it by 1000 to compare with
        // milliseconds.
        val recordingInterval = remember { mutableStateOf(preferences.getFloat("recording_interval", 5f)) }
        val previousTrack = remember {
            // A missing key yields null, which orEmpty turns into an empty track.
            val saved = preferences.getString("previous_track", null)?.let { gson.fromJson<List<SerializableLocation>>(it, SerializableLocationListType().type) }
            mutableStateOf(saved.orEmpty().map { it.toLocation() })
        }
        // The in-progress track is not persisted. It starts empty on every launch and is merged
        // into previousTrack when recording stops.
        val recordingTrack = remember { mutableStateOf<List<Location>>(emptyList()) }
        val poiList = remember {
            val saved = preferences.getString("poi_list", null)?.let { gson.fromJson<List<SerializablePoiPoint>>(it, SerializablePoiPointListType().type) }
            // Each stored POI rebuilds its Location through toLocation and keeps its name.
            mutableStateOf(saved.orEmpty().map { PoiPoint(it.location.toLocation(), it.name) })
        }
        val mapUri = remember { mutableStateOf(preferences.getString("map_uri", null)?.let { Uri.parse(it) }) }
        val themeUri = remember { mutableStateOf(preferences.getString("theme_uri", null)?.let { Uri.parse(it) }) }
        // Written by both the receiver callback and the phone callback, so whichever reported last
        // is what the map and POI tools see.
        val currentLocation = remember { mutableStateOf<Location?>(null) }
        val lastKnownBearing = remember { mutableStateOf(0f) }
        val phoneBearing = remember { mutableStateOf(0f) }
        val isRecording = remember { mutableStateOf(false) }
        // Wall-clock milliseconds of the last appended point; only compared once the recording
        // track is non-empty.
        val lastRecordingTime = remember { mutableStateOf(0L) }
        val isBluetoothConnected = remember { mutableStateOf(false) }
        val isNtripConnected = remember { mutableStateOf(false) }
        val bluetoothStatus = remember { mutableStateOf("블루투스: 연결 안됨") }
        val ntripStatus = remember { mutableStateOf("Ntrip: 연결 안됨") }
        // Fix quality from the receiver. It is reset to 0 on Bluetooth disconnect, and the status
        // row labels the value 4 as RTK fixed.
        val receiverFix = remember { mutableStateOf(0) }
        val dxfLines = remember { mutableStateOf<List<List<LatLong>>>(emptyList()) }
        val dxfPolygons = remember { mutableStateOf<List<List<LatLong>>>(emptyList()) }
        val referenceLines = remember { mutableStateOf<List<List<LatLong>>>(emptyList()) }
        val referencePolygons = remember { mutableStateOf<List<List<LatLong>>>(emptyList()) }
        val destination = remember { mutableStateOf<PoiPoint?>(null) }
        val isExploring = remember { mutableStateOf(false) }
        // Map centre last reported by onMapCenterChanged; used for POIs only while exploring.
        val cursor = remember { mutableStateOf<LatLong?>(null) }
        // Counter bumped by the location button. MapViewContainer receives the new value as a
        // parameter, so each press changes its input even when the location has not moved.
        val centerOnGpsTrigger = remember { mutableStateOf(0) }
        // The DXF export settings are kept only in memory and reset on each launch. The colour
        // defaults 1, 3 and 7 are ColorPickerRow positions for Red, Green and White.
        val dxfEpsg = remember { mutableStateOf("5186") }
        val dxfTextSize = remember { mutableStateOf(1f) }
        val dxfTrackColor = remember { mutableStateOf(1) }
        val dxfPointColor = remember { mutableStateOf(3) }
        val dxfTextColor = remember { mutableStateOf(7) }

        // Visibility flags for the dialogs below. Each dialog is composed only while its flag is
        // true or its holder is non-null.
        val showMenu = remember { mutableStateOf(false) }
        val addPoiLocation = remember { mutableStateOf<Location?>(null) }
        val showPoiSelection = remember { mutableStateOf(false) }
        val selectedPoi = remember { mutableStateOf<PoiPoint?>(null) }
        val showAltitudeProfile = remember { mutableStateOf(false) }
        val showSettingsDialog = remember { mutableStateOf(false) }
        val showAboutDialog = remember { mutableStateOf(false) }
        val showDxfSettings = remember { mutableStateOf(false) }
        val showDxfConfig = remember { mutableStateOf(false) }
        val showBluetoothDialog = remember { mutableStateOf(false) }

        fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        // MediaPlayer.create returns null when the resource cannot be played, and the ?. call then
        // skips start. Each player releases itself when playback completes.
        fun playSound(resId: Int) = MediaPlayer.create(context, resId)?.apply { setOnCompletionListener { it.release() }; start() }

        val ntripClient = remember { NtripClient() }
        // Remembered once and passed to the settings and Bluetooth dialogs for the client to call.
        // Every callback writes straight into this screen's state holders.
        val callbacks = remember {
            object : ConnectionCallbacks {
                override fun onBluetoothStatus(status: String) { bluetoothStatus.value = status }
                override fun onBluetoothConnected() { isBluetoothConnected.value = true }
                /**
                 * Dropping the fix to 0 here means the next fix of 4 plays the RTK sound again.
                 * The Bluetooth dialog is also opened.
                 */
                override fun onBluetoothDisconnected() {
                    isBluetoothConnected.value = false
                    receiverFix.value = 0
                    playSound(R.raw.disconnected)
                    showBluetoothDialog.value = true
                }
                override fun onNtripStatus(status: String) { ntripStatus.value = status }
                override fun onNtripConnected(connected: Boolean) { isNtripConnected.value = connected }
                override fun onLocation(location: Location, fixQuality: Int) {
                    // The check runs before receiverFix is overwritten, so the sound plays only on
                    // a change into 4: 1→4 plays, 4→4 does not.
                    if (fixQuality == 4 && receiverFix.value != 4) playSound(R.raw.rtkfix)
                    receiverFix.value = fixQuality
                    // Calibration is applied before the point is shown or recorded, so recorded
                    // tracks hold calibrated coordinates.
                    val newLoc = if (isCalibrationEnabled.value) applyCalibration(location, calOffsetX.value, calOffsetY.value) else location
                    currentLocation.value = newLoc
                    if (isRecording.value) {
                        val currentTime = System.currentTimeMillis()
                        // The first point of a track is always taken, and later points only once
                        // the interval has passed. With 5 s, a point 4,999 ms after the last one
                        // is dropped and one at 5,000 ms is kept.
                        if (recordingTrack.value.isEmpty() || currentTime - lastRecordingTime.value >= recordingInterval.value * 1000) {
                            // A new list is assigned instead of mutating the old one, so the state
                            // write is observed by Compose.
                            recordingTrack.value = recordingTrack.value + newLoc
                            lastRecordingTime.value = currentTime
                        }
                    }
                }
            }
        }

        val locationPermissionGranted = remember { mutableStateOf(false) }
        // Either fine or coarse permission counts as granted.
        val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            locationPermissionGranted.value = result.values.any { it }
        }
        // The request runs once when the screen enters composition. A denial leaves the fused
        // updates below unregistered.
        LaunchedEffect(Unit) {
            locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // Gets the same state holders as the receiver callback, so phone fixes land in the same
        // currentLocation, calibration and recording track.
        val phoneLocationCallback = remember {
            PhoneLocationCallback(
                lastKnownBearing, isBluetoothConnected, isNtripConnected, isCalibrationEnabled, calOffsetX, calOffsetY,
                currentLocation, isRecording, recordingTrack, lastRecordingTime, recordingInterval
            )
        }
        // The effect exists only while permission is granted. Entering composition registers for
        // updates, and leaving it runs onDispose, which removes them and clears locationCallback.
        if (locationPermissionGranted.value) {
            DisposableEffect(Unit) {
                val client = LocationServices.getFusedLocationProviderClient(applicationContext)
                // High-accuracy updates are requested every 1000 ms and delivered on the main
                // looper, so the callback writes Compose state from the main thread.
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
                client.requestLocationUpdates(request, phoneLocationCallback, Looper.getMainLooper())
                locationCallback = phoneLocationCallback
                onDispose {
                    client.removeLocationUpdates(phoneLocationCallback)
                    locationCallback = null
                }
            }
        }
        DisposableEffect(Unit) {
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val listener = RotationSensorListener(phoneBearing)
            // Without a rotation-vector sensor, getDefaultSensor returns null, no listener is
            // registered and phoneBearing stays 0.
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
            onDispose { sensorManager.unregisterListener(listener) }
        }

        // Keyed on the list value, so the first composition and every newly assigned track list
        // rewrite the JSON. apply writes to disk asynchronously.
        LaunchedEffect(previousTrack.value) {
            preferences.edit().putString("previous_track", gson.toJson(previousTrack.value.map { it.toSerializable() })).apply()
        }
        // Each POI is stored as its name plus the same six location fields as the track.
        LaunchedEffect(poiList.value) {
            preferences.edit().putString("poi_list", gson.toJson(poiList.value.map { SerializablePoiPoint(it.name, it.location.toSerializable()) })).apply()
        }
        // A null URI is stored as null, which the restore code reads back as no map or theme.
        LaunchedEffect(mapUri.value, themeUri.value) {
            preferences.edit().putString("map_uri", mapUri.value?.toString()).putString("theme_uri", themeUri.value?.toString()).apply()
        }

        // Builds a picker callback. A null URI, meaning the picker was cancelled, is ignored.
        // Otherwise read permission is persisted so the stored URI still opens after a restart,
        // then the URI is assigned, which the effect above saves.
        fun openDocument(target: MutableState<Uri?>) = { uri: Uri? ->
            if (uri != null) {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                target.value = uri
            }
        }
        val mapLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), openDocument(mapUri))
        val themeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), openDocument(themeUri))
        // LoadProject is passed as the coroutine block and runs on Dispatchers.IO with every
        // persisted state holder.
        val loadProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch(
                Dispatchers.IO,
                block = LoadProject(
                    context, uri, gson, preferences, projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset,
                    isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, previousTrack, recordingTrack, poiList, mapUri, themeUri
                )
            )
        }
        // LoadGpx gets the track and POI holders that ApplyLoadedGpx later replaces and appends
        // to.
        val loadGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO, block = LoadGpx(context, uri, previousTrack, poiList))
        }
        // The GeoJSON loader switches to the main thread itself before touching the reference
        // states.
        val loadGeoJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO) { loadReferenceLineFromGeoJson(context, uri, referenceLines, referencePolygons) }
        }
        // The project is written on Dispatchers.IO from the same holders that LoadProject fills.
        val saveProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO) {
                saveProject(
                    preferences, gson, context, uri, previousTrack, recordingTrack, poiList, projectName, epsgCode, mapOffsetX, mapOffsetY,
                    altitudeOffset, isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, mapUri, themeUri
                )
            }
        }
        val savePoiGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO) { savePoiGpx(context, uri, poiList) }
        }
        val savePoiCsvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri != null) scope.launch(Dispatchers.IO, block = SavePoiCsv(context, uri, poiList, epsgCode))
        }
        // SaveDxf reads the in-memory DXF settings. This launcher is only started from the
        // DxfSettingsDialog confirm handler.
        val saveDxfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/dxf")) { uri ->
            if (uri != null) scope.launch(
                Dispatchers.IO,
                block = SaveDxf(
                    context, uri, previousTrack, recordingTrack, poiList, dxfEpsg, dxfTextSize, dxfTrackColor, dxfPointColor, dxfTextColor
                )
            )
        }

        // A toolbar row and a status row sit above the map, which takes the remaining height
        // through weight(1f).
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ToolbarButton(R.drawable.map, "map", "지도") { mapLauncher.launch(arrayOf("*/*")) }
                ToolbarButton(R.drawable.theme, "theme", "테마") { themeLauncher.launch(arrayOf("text/xml", "application/xml", "*/*")) }
                // Leaving exploring mode and bumping the trigger hands MapViewContainer
                // isExploring = false and a changed centerOnGpsTrigger.
                ToolbarButton(R.drawable.loc, "loc", "위치") {
                    isExploring.value = false
                    centerOnGpsTrigger.value++
                }
                if (isRecording.value) {
                    // The recorded points are appended to previousTrack (which triggers its save)
                    // before recordingTrack is cleared. Clearing first would lose the points.
                    ToolbarButton(R.drawable.stop, "stop", "중지") {
                        previousTrack.value = previousTrack.value + recordingTrack.value
                        recordingTrack.value = emptyList()
                        isRecording.value = false
                    }
                } else {
                    ToolbarButton(R.drawable.record, "record", "기록") { isRecording.value = true }
                }
                // While exploring with a cursor, the POI goes at the map centre. Otherwise it goes
                // at the current fix with the altitude offset added. With neither available, only
                // a toast is shown.
                ToolbarButton(R.drawable.poi, "poi", "지점") {
                    val cursorPoint = cursor.value
                    val location = currentLocation.value
                    if (isExploring.value && cursorPoint != null) {
                        // The offsets are negated: with mapOffsetX = 2 and mapOffsetY = -1, the
                        // point lands 2 m west and 1 m north of the cursor.
                        val point = cursorPoint.offset(-mapOffsetX.value.toDouble(), -mapOffsetY.value.toDouble())
                        // A cursor point has no altitude of its own; only position and the current
                        // time are set.
                        addPoiLocation.value = Location("cursor").apply {
                            latitude = point.latitude
                            longitude = point.longitude
                            time = System.currentTimeMillis()
                        }
                    } else if (location != null) {
                        // A copy is made so currentLocation itself keeps its unadjusted altitude.
                        addPoiLocation.value = Location(location).apply { altitude += altitudeOffset.value }
                    } else {
                        toast("현재 위치 정보가 없습니다.")
                    }
                }
                ToolbarButton(R.drawable.goto_icon, "goto_icon", "이동") { showPoiSelection.value = true }
                ToolbarButton(R.drawable.height, "height", "고도") { showAltitudeProfile.value = true }
                Box {
                    ToolbarButton(R.drawable.menu, "menu", "메뉴") { showMenu.value = true }
                    // MenuEntry closes the menu before running each action.
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        MenuEntry(R.drawable.load, "프로젝트 불러오기", showMenu) { loadProjectLauncher.launch(arrayOf("application/json", "*/*")) }
                        MenuEntry(R.drawable.load, "GPX 불러오기", showMenu) { loadGpxLauncher.launch(arrayOf("application/gpx+xml", "*/*")) }
                        // DXF loading opens a configuration dialog instead of going straight to a
                        // picker.
                        MenuEntry(R.drawable.load, "DXF 불러오기", showMenu) { showDxfConfig.value = true }
                        MenuEntry(R.drawable.load, "GeoJSON 불러오기", showMenu) { loadGeoJsonLauncher.launch(arrayOf("application/geo+json", "application/json", "*/*")) }
                        MenuEntry(R.drawable.save, "프로젝트 저장", showMenu) { saveProjectLauncher.launch("${projectName.value}.json") }
                        MenuEntry(R.drawable.save, "GPX 지점 저장", showMenu) { savePoiGpxLauncher.launch("${projectName.value}_poi.gpx") }
                        MenuEntry(R.drawable.save, "CSV 지점 저장", showMenu) { savePoiCsvLauncher.launch("${projectName.value}_poi.csv") }
                        MenuEntry(R.drawable.save, "DXF 저장", showMenu) { showDxfSettings.value = true }
                        // Clearing both tracks makes the previousTrack effect store an empty list.
                        MenuEntry(R.drawable.delete, "트랙 삭제", showMenu) {
                            previousTrack.value = emptyList()
                            recordingTrack.value = emptyList()
                        }
                        MenuEntry(R.drawable.settings, "설정", showMenu) { showSettingsDialog.value = true }
                        MenuEntry(R.drawable.about, "정보", showMenu) { showAboutDialog.value = true }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                ToolbarButton(R.drawable.rtkmap, "rtkmap", "RTK") { showBluetoothDialog.value = true }
                // The fix label replaces the Bluetooth status text only while the fix is 4.
                Text(if (receiverFix.value == 4) "RTK고정" else bluetoothStatus.value, fontSize = 12.sp)
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                val selectedMap = mapUri.value
                if (selectedMap == null) {
                    Text("지도 파일(.map)을 선택해주세요.", modifier = Modifier.align(Alignment.Center))
                } else {
                    // The tracks are converted to LatLong lists on every recomposition. Any
                    // reported centre change turns exploring on and moves the cursor.
                    MapViewContainer(
                        modifier = Modifier.fillMaxSize(),
                        mapUri = selectedMap,
                        themeUri = themeUri.value,
                        currentLocation = currentLocation.value,
                        centerOnGpsTrigger = centerOnGpsTrigger.value,
                        previousTrackPoints = previousTrack.value.map { LatLong(it.latitude, it.longitude) },
                        recordingTrackPoints = recordingTrack.value.map { LatLong(it.latitude, it.longitude) },
                        poiPoints = poiList.value,
                        destination = destination.value,
                        phoneBearing = phoneBearing.value,
                        gpsBearing = lastKnownBearing.value,
                        mapOffsetX = mapOffsetX.value,
                        mapOffsetY = mapOffsetY.value,
                        isExploring = isExploring.value,
                        onMapCenterChanged = { center ->
                            isExploring.value = true
                            cursor.value = center
                        },
                        referenceLines = referenceLines.value,
                        referencePolygons = referencePolygons.value,
                        dxfLines = dxfLines.value,
                        dxfPolygons = dxfPolygons.value
                    )
                }
            }
        }

        // The dialog is shown while addPoiLocation is non-null and dismissing sets it back to
        // null. A saved POI is appended to the list and so persisted.
        addPoiLocation.value?.let { location ->
            AddPoiDialog(
                poiLocation = location,
                epsgCode = epsgCode.value,
                isExploring = isExploring.value,
                onDismissRequest = { addPoiLocation.value = null },
                onPoiSaved = { poiList.value = poiList.value + it }
            )
        }
        // Choosing a POI sets selectedPoi, which opens the detail dialog below. Stopping
        // navigation clears the destination and closes this dialog.
        if (showPoiSelection.value) {
            PoiSelectionDialog(
                poiList = poiList.value,
                currentLocation = currentLocation.value,
                onPoiSelected = { selectedPoi.value = it },
                onStopNavigation = {
                    destination.value = null
                    showPoiSelection.value = false
                },
                onDismissRequest = { showPoiSelection.value = false }
            )
        }
        // Deleting removes the first equal entry and clears the destination when the names match,
        // so any POI sharing that name also counts. Updating replaces every entry equal to the
        // shown POI.
        selectedPoi.value?.let { poi ->
            PoiDetailDialog(
                poi = poi,
                epsgCode = epsgCode.value,
                onDismissRequest = { selectedPoi.value = null },
                onSetAsDestination = { destination.value = it },
                onDeletePoi = {
                    poiList.value = poiList.value - it
                    if (destination.value?.name == it.name) destination.value = null
                },
                onUpdatePoi = { updated -> poiList.value = poiList.value.map { if (it == poi) updated else it } }
            )
        }
        if (showAltitudeProfile.value) {
            // The profile covers the saved track followed by the points recorded so far.
            AltitudeProfileDialog(track = previousTrack.value + recordingTrack.value, onDismissRequest = { showAltitudeProfile.value = false })
        }
        if (showSettingsDialog.value) {
            // On close, the EPSG code and the map and altitude offsets are reread from
            // preferences, so changes take effect only once stored there. The recording interval
            // arrives through onIntervalSaved instead.
            SettingsDialog(
                ntripClient = ntripClient,
                ntripConnectionCallbacks = callbacks,
                bluetoothStatus = bluetoothStatus.value,
                ntripStatus = ntripStatus.value,
                projectName = projectName.value,
                onProjectNameChanged = { projectName.value = it },
                onDismissRequest = {
                    showSettingsDialog.value = false
                    epsgCode.value = preferences.getString("epsg_code", "5186") ?: "5186"
                    mapOffsetX.value = preferences.getFloat("map_offset_x", 0f)
                    mapOffsetY.value = preferences.getFloat("map_offset_y", 0f)
                    altitudeOffset.value = preferences.getFloat("altitude_offset", 0f)
                },
                onIntervalSaved = { recordingInterval.value = it },
                isCalibrationEnabled = isCalibrationEnabled.value,
                onCalibrationRequest = {
                    val target = destination.value
                    val location = currentLocation.value
                    if (target == null) {
                        toast("목적지(기준점)를 먼저 설정해주세요.")
                    } else if (location == null) {
                        toast("현재 위치 정보가 없습니다.")
                    } else {
                        // The offset is destination minus current fix in metres, the inverse of
                        // offset(). A fix 0.0001° of latitude south of the destination gives
                        // calOffsetY ≈ 11.13 m.
                        calOffsetX.value = (Math.toRadians(target.location.longitude - location.longitude) * EARTH_RADIUS * cos(Math.toRadians(location.latitude))).toFloat()
                        calOffsetY.value = (Math.toRadians(target.location.latitude - location.latitude) * EARTH_RADIUS).toFloat()
                        isCalibrationEnabled.value = true
                        // Written immediately so the same calibration is restored on the next
                        // launch.
                        preferences.edit().putBoolean("is_calibrated", true).putFloat("cal_offset_x", calOffsetX.value).putFloat("cal_offset_y", calOffsetY.value).apply()
                        toast("보정이 설정되었습니다.")
                    }
                },
                onCalibrationClear = {
                    isCalibrationEnabled.value = false
                    calOffsetX.value = 0f
                    calOffsetY.value = 0f
                    preferences.edit().putBoolean("is_calibrated", false).putFloat("cal_offset_x", 0f).putFloat("cal_offset_y", 0f).apply()
                    toast("보정이 해제되었습니다.")
                }
            )
        }
        if (showAboutDialog.value) {
            AboutDialog(onDismissRequest = { showAboutDialog.value = false })
        }
        if (showDxfSettings.value) {
            // Confirming closes the dialog first, then opens the save picker with a file name
            // based on the project name.
            DxfSettingsDialog(dxfEpsg, dxfTextSize, dxfTrackColor, dxfPointColor, dxfTextColor, onDismissRequest = { showDxfSettings.value = false }) {
                showDxfSettings.value = false
                saveDxfLauncher.launch("${projectName.value}.dxf")
            }
        }
        if (showDxfConfig.value) {
            DxfConfigDialog(onDismissRequest = { showDxfConfig.value = false }) { uri, epsg ->
                scope.launch(Dispatchers.IO) {
                    try {
                        // A null stream throws at !!, and that exception, like any parse error, is
                        // caught below and shown as a toast.
                        val dxfData = contentResolver.openInputStream(uri)!!.use { DxfParser().parse(it, epsg) }
                        // ApplyLoadedDxf runs on the main thread with the DXF holders and the POI
                        // list.
                        withContext(Dispatchers.Main, ApplyLoadedDxf(dxfData, context, dxfLines, dxfPolygons, poiList))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        withContext(Dispatchers.Main) { toast("DXF 불러오기 오류: ${e.message}") }
                    }
                }
            }
        }
        if (showBluetoothDialog.value) {
            // The dialog has no confirm button. Its content object receives the settings and
            // dialog flags plus the client and callbacks.
            AlertDialog(
                onDismissRequest = { showBluetoothDialog.value = false },
                confirmButton = {},
                title = { Text("블루투스 연결 끊김") },
                text = {
                    BluetoothDisconnectedContent(this, showSettingsDialog, preferences, context, ntripClient, callbacks, showBluetoothDialog).invoke()
                }
            )
        }
    }

    /**
     * Text size is edited as local text and only parsed when Save is pressed. Non-numeric input
     * keeps the previous size, so "abc" leaves 1.0 while "2.5" sets 2.5. Cancel never writes the
     * text size.
     */
    @Composable
    fun DxfSettingsDialog(
        epsg: MutableState<String>,
        textSize: MutableState<Float>,
        trackColor: MutableState<Int>,
        pointColor: MutableState<Int>,
        textColor: MutableState<Int>,
        onDismissRequest: () -> Unit,
        onConfirm: () -> Unit
    ) {
        val epsgExpanded = remember { mutableStateOf(false) }
        // Seeded once from the current size, so reopening the dialog starts from the last saved
        // value.
        val textSizeInput = remember { mutableStateOf(textSize.value.toString()) }
        val epsgOptions = listOf("5174", "5175", "5176", "5177", "5181", "5185", "5186", "5187", "5188", "5189")
        AlertDialog(
            onDismissRequest = onDismissRequest,
            title = { Text("DXF 저장 설정") },
            text = {
                LazyColumn {
                    // Each item is an object invoked with the LazyColumn item scope.
                    item { DxfEpsgItem(epsgExpanded, epsg, epsgOptions).invoke(this) }
                    item { DxfTextSizeItem(textSizeInput).invoke(this) }
                    item { DxfTrackColorItem(trackColor).invoke(this) }
                    item { DxfPointColorItem(pointColor).invoke(this) }
                    item { DxfTextColorItem(textColor).invoke(this) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    textSize.value = textSizeInput.value.toFloatOrNull() ?: textSize.value
                    onConfirm()
                }) { Text("저장") }
            },
            dismissButton = { Button(onClick = onDismissRequest) { Text("취소") } }
        )
    }
}

/**
 * A 40 dp button holding a 22 dp icon above a 9 sp label. Color.Unspecified keeps the drawable's
 * own colours.
 */
@Composable
private fun ToolbarButton(icon: Int, description: String, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(40.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(painterResource(icon), contentDescription = description, modifier = Modifier.size(22.dp), tint = Color.Unspecified)
            Text(label, fontSize = 9.sp, lineHeight = 10.sp)
        }
    }
}

/**
 * The menu is hidden before the action runs, so an action that opens a dialog or picker does so
 * with the menu already closed.
 */
@Composable
private fun MenuEntry(icon: Int, text: String, showMenu: MutableState<Boolean>, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text) },
        leadingIcon = { Icon(painterResource(icon), contentDescription = null, tint = Color.Unspecified) },
        onClick = {
            showMenu.value = false
            onClick()
        }
    )
}
