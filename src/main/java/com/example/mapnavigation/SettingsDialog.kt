/*
 * Shows a settings dialog that loads saved values from the "app_prefs" preferences into local
 * Compose state, lets the user edit them, and writes them back when Save is pressed. Bluetooth is
 * handled through a broadcast receiver for discovery and bonding events, plus activity-result
 * launchers that request permissions or ask to turn the adapter on. NTRIP caster fields can be
 * typed in, filled from NtripServerSelectionDialog through its callback, or have their mountpoint
 * fetched from the server. Most edits stay in memory until Save, but the last chosen device
 * address and the NTRIP fields are also written at once by the device menu and the RTK buttons. A
 * chain of three small dialogs, opened by repeated disconnect clicks, produces an activation code.
 */
package com.example.mapnavigation

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The status strings are only displayed here and come from the caller. ntripClient and
 * ntripConnectionCallbacks are passed straight to the connect and send calls. The project name
 * goes back through onProjectNameChanged and the clamped interval through onIntervalSaved, and
 * both are called only from Save. The calibration flag and its two callbacks are forwarded to the
 * calibration row without change. The experimental opt-in is needed for ExposedDropdownMenuBox and
 * menuAnchor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsDialog(
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    bluetoothStatus: String,
    ntripStatus: String,
    projectName: String,
    onProjectNameChanged: (String) -> Unit,
    onDismissRequest: () -> Unit,
    onIntervalSaved: (Float) -> Unit,
    isCalibrationEnabled: Boolean = false,
    onCalibrationRequest: () -> Unit = {},
    onCalibrationClear: () -> Unit = {}
) {
    val context = LocalContext.current
    // This is null when the composition's context is not an Activity. In that case the permission
    // callback cannot test for a permanent denial and always falls back to a toast.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // The preferences object is remembered so it is fetched once per composition. Every read and
    // write in this dialog, including those in the RTK buttons and the device menu, uses the same
    // "app_prefs" file.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    // --- State Variables ---
    var tempProjectName by remember { mutableStateOf(projectName) }
    // When the key is unset, the selection falls back to "5186". That code is also one of the keys
    // in epsgOptions, so the field shows a label rather than a raw code.
    var selectedEpsg by remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    // The stored value is a Float but is shown as a truncated Int. For example, a saved 7.9
    // appears as "7", and pressing Save without editing the field stores 7.0.
    var intervalInput by remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f).toInt().toString()) }
    // Locale.US keeps the decimal separator a dot, so toFloatOrNull on Save can parse the text
    // back in any device locale. For example, 1.5 is shown as "1.50".
    var offsetX by remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("map_offset_x", 0.0f))) }
    var offsetY by remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("map_offset_y", 0.0f))) }
    var altitudeOffset by remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("altitude_offset", 0.0f))) }
    // This is null on hardware without Bluetooth. Each later use goes through a null check or a
    // safe call, so the Bluetooth controls do nothing in that case.
    val bluetoothAdapter: BluetoothAdapter? = remember { BluetoothAdapter.getDefaultAdapter() }
    // This list is filled only by refreshPairedDevices. It stays empty until BLUETOOTH_CONNECT is
    // granted on API 31 and above.
    var pairedDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // Devices reported by ACTION_FOUND during the current scan. startDiscovery clears the list at
    // the start of each scan.
    var discoveredDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // This flag is set true by startDiscovery and cleared only by the receiver's
    // ACTION_DISCOVERY_FINISHED case. It drives the scan menu and the label on the scan button.
    var isDiscovering by remember { mutableStateOf(false) }
    var showPermissionDeniedDialog by remember { mutableStateOf(false) }

    // The NTRIP fields read the same keys that the RTK buttons and Save write, so values entered
    // in an earlier session reappear here. The port is kept as text and only parsed when it is
    // used.
    var ntripServer by remember { mutableStateOf(sharedPrefs.getString("ntrip_server", "") ?: "") }
    var ntripPort by remember { mutableStateOf(sharedPrefs.getString("ntrip_port", "2101") ?: "2101") }
    var ntripUser by remember { mutableStateOf(sharedPrefs.getString("ntrip_user", "") ?: "") }
    var ntripPassword by remember { mutableStateOf(sharedPrefs.getString("ntrip_password", "") ?: "") }
    var ntripMountpoint by remember { mutableStateOf(sharedPrefs.getString("ntrip_mountpoint", "") ?: "") }
    
    // This starts as null. It is set by the auto-select in refreshPairedDevices, by a pick from
    // the paired menu, or by a pick from the scan menu. Whether it is null decides which RTK
    // button appears.
    var selectedDevice by remember { mutableStateOf<BluetoothDevice?>(null) }
    // This list is empty until a fetch returns a non-empty result. A failed fetch leaves the
    // previous list in place.
    var mountPoints by remember { mutableStateOf(listOf<String>()) }
    // This flag is true while a fetch coroutine runs. It disables the fetch button and swaps its
    // label for a spinner.
    var isFetchingMountPoints by remember { mutableStateOf(false) }
    var mountPointMenuExpanded by remember { mutableStateOf(false) }
    var pairedDeviceMenuExpanded by remember { mutableStateOf(false) }
    var showServerListDialog by remember { mutableStateOf(false) }

    // --- Admin Password State ---
    var ntripClickCount by remember { mutableStateOf(0) }
    // These flags drive the admin chain in a fixed order: phone dialog, then password dialog, then
    // activation code dialog. adminPhoneNumber carries the typed number from the first dialog to
    // the code generation in the second.
    var showAdminPhoneDialog by remember { mutableStateOf(false) }
    var showAdminPasswordDialog by remember { mutableStateOf(false) }
    var adminPhoneNumber by remember { mutableStateOf("") }
    var showActivationCodeDialog by remember { mutableStateOf(false) }
    var activationCode by remember { mutableStateOf("") }

    // --- Power Management ---
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // The value is read once here. After that it is updated only by the ON_RESUME observer below,
    // so it never changes while the app stays in the foreground.
    var isIgnoringBatteryOptimizations by remember { mutableStateOf(powerManager.isIgnoringBatteryOptimizations(context.packageName)) }

    // The status is re-read on every resume because the exemption request below opens a system
    // screen outside the app. The new value becomes visible only when the user returns to the app.
    // The observer is removed on dispose so it does not outlive this dialog.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // --- Launchers ---
    val enableBluetoothLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { }

    // The launcher is shared by every Bluetooth permission request in the dialog. After a grant it
    // does not repeat the action that asked for the permission; it only shows a toast asking the
    // user to try again.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.all { it.value }) {
            Toast.makeText(context, "권한이 허용되었습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
        } else {
            // Permanently denied permissions can only be granted from the app settings
            if (activity != null && permissions.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it.key) }) {
                // This opens the dialog that links to the app's system settings page.
                showPermissionDeniedDialog = true
            } else {
                // When rationale is still allowed for every denied key, a plain toast is shown and
                // the user can simply tap again.
                Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // On API 31 and above without BLUETOOTH_CONNECT, this only launches the permission request and
    // returns, so pairedDevices keeps its previous contents. Otherwise it reloads the bonded set.
    // When the adapter is null, the list becomes empty.
    fun refreshPairedDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
             permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
             return
        }
        pairedDevices = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
        
        // Auto-select the last used device if it is still paired
        val lastAddress = sharedPrefs.getString("last_bt_device_address", null)
        // The auto-select runs only while nothing is selected, so a manual choice is never
        // replaced by a later refresh such as one triggered by a bond change.
        if (lastAddress != null && selectedDevice == null) {
             val matched = pairedDevices.find { it.address == lastAddress }
             // The saved device must still be bonded and its name must pass isMyGpsDevice.
             // Otherwise the selection stays null.
             if (matched != null && isMyGpsDevice(matched.name)) {
                 selectedDevice = matched
             }
        }
    }

    // --- Receiver for discovery and bond state changes ---
    val receiver = remember {
        // The receiver is remembered so that the instance unregistered on dispose is the same one
        // that was registered. It writes straight into this composable's state, which triggers
        // recomposition.
        object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        // The membership check relies on BluetoothDevice equality, so repeated
                        // ACTION_FOUND broadcasts for one device add it only once.
                        if (device != null && device !in discoveredDevices) {
                            discoveredDevices = discoveredDevices + device
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> isDiscovering = false
                    // A bond change, such as pairing a device found by scanning, reloads the
                    // paired list so the new device appears in the dropdown.
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> refreshPairedDevices()
                }
            }
        }
    }
    
    // Below API 31 the code treats the permission as granted, because the runtime permissions it
    // checks exist only from that level on. The parameter shadows the outer context, but every
    // call passes the same one.
    fun hasBluetoothPermission(context: Context, permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    // --- Initial Load ---
    LaunchedEffect(Unit) {
        // This runs once, when the dialog first enters composition. It may trigger the CONNECT
        // permission request straight away.
        refreshPairedDevices()
    }

    // --- Receiver Registration ---
    DisposableEffect(Unit) {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        // Registration and unregistration are paired in this one effect, so the receiver lives
        // exactly as long as the dialog.
        context.registerReceiver(receiver, filter)
        onDispose {
            // An ongoing scan is cancelled before unregistering, but only when the scan permission
            // is held, because cancelDiscovery needs it on API 31 and above.
            if (bluetoothAdapter?.isDiscovering == true && hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                bluetoothAdapter.cancelDiscovery()
            }
            context.unregisterReceiver(receiver)
        }
    }


    // --- Helper Functions ---
    fun startDiscovery() {
        // The checks run in a fixed order: adapter present, adapter enabled, scan permission. Each
        // failing step launches its request and returns, so the user must tap again after
        // granting.
        if (bluetoothAdapter == null) return
        if (!bluetoothAdapter.isEnabled) {
            enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        if (!hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
            permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN))
            return
        }
        // Cancelling a running scan before starting a new one restarts discovery instead of
        // overlapping it. The list is emptied so devices from the old scan do not linger.
        if (isDiscovering) bluetoothAdapter.cancelDiscovery()
        discoveredDevices = emptyList() // Clear previous results
        bluetoothAdapter.startDiscovery()
        // isDiscovering is set here rather than waiting for a broadcast. Only
        // ACTION_DISCOVERY_FINISHED turns it off again.
        isDiscovering = true
        Toast.makeText(context, "검색 시작...", Toast.LENGTH_SHORT).show()
    }

    // --- UI Dialogs ---
    if (showPermissionDeniedDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDeniedDialog = false },
            title = { Text("블루투스 권한 필요") },
            text = { Text("블루투스 기능을 사용하려면 권한이 필요합니다. 앱 설정에서 권한을 허용해주세요.") },
            confirmButton = {
                Button(onClick = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The package Uri targets this app's own details page in system settings,
                        // where permanently denied permissions can be granted.
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                    context.startActivity(intent)
                    showPermissionDeniedDialog = false
                }) { Text("앱 설정으로 이동") }
            },
            dismissButton = {
                Button(onClick = { showPermissionDeniedDialog = false }) { Text("취소") }
            }
        )
    }

    // --- NTRIP Server List Dialog ---
    if (showServerListDialog) {
        // The server, port and mountpoint are always replaced. User and password are replaced only
        // when the preset supplies non-blank values, so a preset with a blank user keeps whatever
        // the user typed before.
        NtripServerSelectionDialog(
            onDismissRequest = { showServerListDialog = false },
            onServerSelected = { server, port, user, password, mountpoint ->
                ntripServer = server
                ntripPort = port
                if (user.isNotBlank()) ntripUser = user
                if (password.isNotBlank()) ntripPassword = password
                ntripMountpoint = mountpoint
                showServerListDialog = false
            }
        )
    }

    // --- Admin Dialogs ---
    if (showAdminPhoneDialog) {
        // This text is remembered inside the conditional block, so it starts empty each time the
        // dialog opens again.
        var inputPhone by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdminPhoneDialog = false },
            title = { Text("관리자 인증") },
            text = {
                TextField(
                    value = inputPhone,
                    onValueChange = { inputPhone = it },
                    label = { Text("전화번호 입력") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                Button(onClick = {
                    adminPhoneNumber = inputPhone
                    showAdminPhoneDialog = false
                    showAdminPasswordDialog = true
                }) { Text("다음") }
            },
            dismissButton = {
                Button(onClick = { showAdminPhoneDialog = false }) { Text("취소") }
            }
        )
    }

    // A correct password generates the code from the phone number saved in the previous step and
    // moves to the code dialog. A wrong one shows a toast and leaves this dialog open.
    if (showAdminPasswordDialog) {
        var inputPassword by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdminPasswordDialog = false },
            title = { Text("관리자 비밀번호 확인") },
            text = {
                TextField(
                    value = inputPassword,
                    onValueChange = { inputPassword = it },
                    label = { Text("비밀번호 입력") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation()
                )
            },
            confirmButton = {
                Button(onClick = {
                    if (inputPassword == "3351") {
                        activationCode = generateActivationCode(adminPhoneNumber)
                        showAdminPasswordDialog = false
                        showActivationCodeDialog = true
                    } else {
                        Toast.makeText(context, "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("확인") }
            },
            dismissButton = {
                Button(onClick = { showAdminPasswordDialog = false }) { Text("취소") }
            }
        )
    }

    // This only shows the generated code. Closing it ends the admin chain with no other state
    // changed.
    if (showActivationCodeDialog) {
        AlertDialog(
            onDismissRequest = { showActivationCodeDialog = false },
            title = { Text("관리자 모드 활성화") },
            text = { Text("생성된 활성 코드: $activationCode") },
            confirmButton = {
                Button(onClick = { showActivationCodeDialog = false }) { Text("확인") }
            }
        )
    }

    // --- EPSG options, sorted by code ---
    val epsgOptions = mapOf(
        "4326" to "경위도",
        // 베셀(Bessel) 기반
        "2096" to "서부(Bessel)",
        "2097" to "중부(Bessel)",
        "2098" to "동부(Bessel)",
        // Korean 1985 기반
        "5174" to "중부(Korean1985)",
        "5175" to "서부(Korean1985)",
        "5176" to "동부(Korean1985)",
        "5177" to "동해(Korean1985)",
        // GRS80 기반
        "5181" to "GRS80/Y50만",
        "5185" to "GRS80 서부원점",
        "5186" to "GRS80 중부원점",
        "5187" to "GRS80 동부원점",
        "5188" to "GRS80 동해원점",
    ).toList().sortedBy { it.first }.toMap()

    // --- Main Dialog ---
    var epsgMenuExpanded by remember { mutableStateOf(false) }

    // The dialog has a fixed height of 600dp, and the LazyColumn scrolls through the sections
    // inside it. Each item block is one section or field group, composed lazily as it scrolls into
    // view.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier.height(600.dp),
        title = { Text("설정") },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                
                item {
                    Text("프로젝트", style = MaterialTheme.typography.titleMedium)
                    TextField(value = tempProjectName, onValueChange = { tempProjectName = it }, singleLine = true, label = { Text("이름") }, modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                }

                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    // --- Bluetooth ---
                    Text("블루투스 설정", style = MaterialTheme.typography.titleMedium)
                    Spacer(modifier = Modifier.height(8.dp))
                }

                item {
                    // Opening the menu reloads the bonded devices, so a device paired outside the
                    // app appears without reopening the dialog.
                    ExposedDropdownMenuBox(
                        expanded = pairedDeviceMenuExpanded,
                        onExpandedChange = {
                            pairedDeviceMenuExpanded = !pairedDeviceMenuExpanded
                            if (pairedDeviceMenuExpanded) refreshPairedDevices()
                        }
                    ) {
                        // The field is read-only and shows the selected device's name and address.
                        // Selection happens only through the menu below.
                        TextField(
                            value = selectedDevice?.let { "${it.name}\n(${it.address})" } ?: "파일링 된 기기 선택",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("기기 목록") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = pairedDeviceMenuExpanded) },
                            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                            colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent)
                        )
                        ExposedDropdownMenu(
                            expanded = pairedDeviceMenuExpanded,
                            onDismissRequest = { pairedDeviceMenuExpanded = false }
                        ) {
                            // The placeholder item does nothing when clicked.
                            if (pairedDevices.isEmpty()) {
                                DropdownMenuItem(text = { Text("파일링된 기기가 없습니다.") }, onClick = {})
                            } else {
                                pairedDevices.forEach { device ->
                                    DropdownMenuItem(
                                        text = { Text("${device.name}\n(${device.address})", fontSize = 14.sp) },
                                        onClick = {
                                            selectedDevice = device
                                            pairedDeviceMenuExpanded = false
                                            with(sharedPrefs.edit()) {
                                                // The address is saved at once rather than on Save.
                                                // refreshPairedDevices reads it later to auto-select
                                                // this device in a new session.
                                                putString("last_bt_device_address", device.address)
                                                apply()
                                            }
                                            Toast.makeText(context, "${device.name} 선택됨", Toast.LENGTH_SHORT).show()
                                        }
                                    )
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Weight 1 lets the status text take the remaining width and be cut with
                        // an ellipsis before the connect button.
                        Text("상태: $bluetoothStatus", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Button(onClick = {
                            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
                                // The enable request takes priority. Connecting needs a second tap
                                // after the adapter is on.
                                enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                            } else {
                                if (!hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                                    permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
                                    // return@Button leaves only this click lambda. The connect
                                    // call is skipped until the permission is granted and the user
                                    // taps again.
                                    return@Button
                                }
                                val device = selectedDevice
                                if (device != null) {
                                    // When no device is selected, the tap does nothing.
                                    ntripClient.connectBluetooth(device, ntripConnectionCallbacks)
                                }
                            }
                        }) { Text("연결") }
                    }
                    // --- Discovery ---
                    if (isDiscovering) {
                        Text("주변 기기 검색 중...", style = MaterialTheme.typography.bodySmall)
                        // The menu stays expanded for the whole scan. Dismissing it cancels
                        // discovery, and isDiscovering is cleared only when the finished broadcast
                        // arrives.
                        DropdownMenu(expanded = true, onDismissRequest = { bluetoothAdapter?.cancelDiscovery() }) {
                            discoveredDevices.forEach { device ->
                                DropdownMenuItem(text = { Text("${device.name} (Not Paired)") }, onClick = { selectedDevice = device; bluetoothAdapter?.cancelDiscovery() })
                            }
                        }
                    }
                    // One button toggles: it cancels a running scan, otherwise it goes through the
                    // checks in startDiscovery.
                    Button(onClick = { if (isDiscovering) bluetoothAdapter?.cancelDiscovery() else startDiscovery() }) {
                        Text(if (isDiscovering) "검색 중지" else "기기 다시 검색 (페어링용)")
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    // --- NTRIP ---
                    Text("NTRIP 설정", style = MaterialTheme.typography.titleMedium)
                }

                item {
                    // This opens the preset list, whose selection fills the NTRIP fields below.
                    Button(onClick = { showServerListDialog = true }) {
                        Text("주요 서버 목록")
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                item {
                    TextField(value = ntripServer, onValueChange = { ntripServer = it }, label = { Text("서버 주소") }, modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    // The port stays text here. It is parsed with toIntOrNull when used, and a
                    // fallback applies only in some paths.
                    TextField(value = ntripPort, onValueChange = { ntripPort = it }, label = { Text("포트") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                }

                item {
                    TextField(value = ntripUser, onValueChange = { ntripUser = it }, label = { Text("사용자 ID") }, modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    TextField(value = ntripPassword, onValueChange = { ntripPassword = it }, label = { Text("비밀번호") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                }

                item {
                    // --- Mountpoint Selection ---
                    ExposedDropdownMenuBox(
                        expanded = mountPointMenuExpanded,
                        onExpandedChange = { mountPointMenuExpanded = !mountPointMenuExpanded }
                    ) {
                        // The field is read-only, so the mountpoint can change only through the
                        // fetched menu or a preset.
                        TextField(
                            value = ntripMountpoint,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("마운트 포인트") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = mountPointMenuExpanded) },
                            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                            colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent)
                        )
                        ExposedDropdownMenu(
                            expanded = mountPointMenuExpanded,
                            onDismissRequest = { mountPointMenuExpanded = false }
                        ) {
                            // The menu is empty until a fetch succeeds.
                            mountPoints.forEach { point ->
                                DropdownMenuItem(
                                    text = { Text(point) },
                                    onClick = {
                                        ntripMountpoint = point
                                        mountPointMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
                
                item {
                    Button(
                        onClick = {
                            isFetchingMountPoints = true
                            CoroutineScope(Dispatchers.Main).launch {
                                // A non-numeric port falls back to 2101. For example, "abc" is
                                // sent as 2101.
                                val result = fetchMountPoints(context, ntripServer, ntripPort.toIntOrNull() ?: 2101, ntripUser, ntripPassword)
                                // An empty result counts as failure, and the previous mountPoints
                                // list is kept.
                                if (result.isNotEmpty()) {
                                    mountPoints = result
                                    Toast.makeText(context, "서버 목록을 가져왔습니다.", Toast.LENGTH_SHORT).show()
                                    mountPointMenuExpanded = true // Open the menu
                                } else {
                                    Toast.makeText(context, "서버 목록을 가져오지 못했습니다.", Toast.LENGTH_SHORT).show()
                                }
                                // The flag is reset on both paths, which enables the button again.
                                isFetchingMountPoints = false
                            }
                        },
                        enabled = !isFetchingMountPoints
                    ) {
                        if (isFetchingMountPoints) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary)
                        } else {
                            Text("마운트포인트 가져오기")
                        }
                    }
                }

                item {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("상태: $ntripStatus")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each tap disconnects and counts. On the fifth tap the counter goes back
                        // to 0 and the admin phone dialog opens. The count lives only as long as
                        // this dialog, so reopening settings starts again from 0.
                        Button(onClick = {
                            ntripClient.disconnectNtrip()
                            // Repeated disconnect clicks open the admin dialog
                            ntripClickCount++
                            if (ntripClickCount >= 5) {
                                ntripClickCount = 0
                                showAdminPhoneDialog = true
                            }
                        }) { Text("RTK 종료") }
                        // With no device selected, a direct caster connection is made. With a
                        // device selected, fetchAndSendGga is used instead. Only the direct path
                        // needs a numeric port.
                        if (selectedDevice == null) {
                            Button(onClick = {
                                val portInt = ntripPort.toIntOrNull()
                                if (portInt != null && ntripServer.isNotBlank()) {
                                    // The fields are saved before connecting, so they persist even
                                    // if the dialog is later cancelled rather than saved.
                                    with(sharedPrefs.edit()) {
                                        putString("ntrip_server", ntripServer)
                                        putString("ntrip_port", ntripPort)
                                        putString("ntrip_user", ntripUser)
                                        putString("ntrip_password", ntripPassword)
                                        putString("ntrip_mountpoint", ntripMountpoint)
                                        apply()
                                    }
                                    // The connection uses the same callbacks the caller passed in,
                                    // so status changes return through ntripStatus.
                                    ntripClient.connectNtrip(ntripServer, portInt, ntripUser, ntripPassword, ntripMountpoint, ntripConnectionCallbacks)
                                } else {
                                     // Both a blank server and a port that does not parse lead to
                                     // this toast, and nothing is connected.
                                     Toast.makeText(context, "NTRIP 연결을 위해서는 블루투스 연결이 필요하며, IP/포트를 올바르게 입력해야 합니다.", Toast.LENGTH_SHORT).show()
                                }
                            }) { Text("RTK 설정") }
                        } else {
                            Button(onClick = {
                                if (ntripServer.isNotBlank()) {
                                    with(sharedPrefs.edit()) {
                                        putString("ntrip_server", ntripServer)
                                        putString("ntrip_port", ntripPort)
                                        putString("ntrip_user", ntripUser)
                                        putString("ntrip_password", ntripPassword)
                                        putString("ntrip_mountpoint", ntripMountpoint)
                                        apply()
                                    }
                                    // Here a bad port does not block the call. It falls back to
                                    // 2101, so only a blank server is rejected.
                                    ntripClient.fetchAndSendGga(ntripServer, ntripPort.toIntOrNull() ?: 2101, ntripUser, ntripPassword, ntripMountpoint)
                                } else {
                                     Toast.makeText(context, "IP를 올바르게 입력해주세요.", Toast.LENGTH_SHORT).show()
                                }
                            }) { Text("RTK 전송") }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    Divider()
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    // --- Calibration ---
                    Text("지도 정합 (보정)", style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The status and the enabled state of the clear button both come from
                        // isCalibrationEnabled. The dialog does not change that flag itself; it
                        // only calls the caller's callbacks.
                        Text("상태: ${if (isCalibrationEnabled) "사용 중" else "미사용"}")
                        Spacer(modifier = Modifier.weight(1f))
                        Button(onClick = onCalibrationRequest) { Text("보정 설정") }
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(onClick = onCalibrationClear, enabled = isCalibrationEnabled) { Text("보정 해제") }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    Divider()
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    Text("앱 설정", style = MaterialTheme.typography.titleMedium)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("백그라운드 작동", style = MaterialTheme.typography.bodySmall)
                }

                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The request button is disabled once the exemption is active. After the
                        // user answers the system prompt, the ON_RESUME observer refreshes this
                        // status.
                        Text("상태: ${if (isIgnoringBatteryOptimizations) "최적화 해제됨" else "최적화 사용 중"}")
                        Spacer(modifier = Modifier.weight(1f))
                        Button(
                            onClick = {
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { data = Uri.parse("package:${context.packageName}") }
                                context.startActivity(intent)
                            },
                            enabled = !isIgnoringBatteryOptimizations
                        ) { Text("해제 요청") }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    // --- Security Trigger ---
                    Text("수신기정보 유지", style = MaterialTheme.typography.titleMedium)
                }

                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("관리자 설정 (연결해제 5회 클릭)")
                        Spacer(modifier = Modifier.weight(1f))
                        // This button only repeats the hint as a toast. The admin chain is opened
                        // by the disconnect button.
                        Button(onClick = { Toast.makeText(context, "관리자 설정 (연결해제 5회 클릭)", Toast.LENGTH_SHORT).show() }) { Text("관리자 모드") }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                item {
                    // --- Map Settings ---
                    Text("지도 설정", style = MaterialTheme.typography.titleMedium)
                }

                item {
                    Box {
                        // A stored code that is not in epsgOptions is shown as the raw code. For
                        // example, "32652" appears as "32652".
                        val currentEpsgText = epsgOptions[selectedEpsg] ?: selectedEpsg
                        // The field is disabled so that tapping it does not focus it or open the
                        // keyboard. The clickable modifier opens the menu instead, and the
                        // disabled colors are overridden so the text looks normal.
                        TextField(value = currentEpsgText, onValueChange = {}, label = { Text("좌표계") }, readOnly = true, enabled = false, modifier = Modifier.fillMaxWidth().height(56.dp).clickable { epsgMenuExpanded = true }, trailingIcon = { Icon(Icons.Default.ArrowDropDown, "Drop Down") }, colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, disabledIndicatorColor = Color.Transparent, disabledTextColor = MaterialTheme.colorScheme.onSurface))
                        DropdownMenu(expanded = epsgMenuExpanded, onDismissRequest = { epsgMenuExpanded = false }) {
                            // Items follow the map's order, sorted by code string. Every code has
                            // four digits, so this equals numeric order: "2096" comes before
                            // "4326", which comes before "5174".
                            epsgOptions.forEach { (key, value) ->
                                DropdownMenuItem(text = { Text(value) }, onClick = { selectedEpsg = key; epsgMenuExpanded = false })
                            }
                        }
                    }
                }

                item {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("지도 좌표 보정", style = MaterialTheme.typography.titleSmall)
                }

                item {
                    // The offsets are free text and are parsed only on Save. Anything that does
                    // not parse, such as "1,5", is saved as 0.0.
                    TextField(value = offsetX, onValueChange = { offsetX = it }, label = { Text("X축 위치 보정 (m)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    TextField(value = offsetY, onValueChange = { offsetY = it }, label = { Text("Y축 위치 보정 (m)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                    TextField(value = altitudeOffset, onValueChange = { altitudeOffset = it }, label = { Text("높이 보정 (m)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                }

                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    // --- Recording ---
                    Text("측량 설정", style = MaterialTheme.typography.titleMedium)
                }

                item {
                    // The range in the label is enforced only when Save clamps the value.
                    TextField(value = intervalInput, onValueChange = { intervalInput = it }, label = { Text("자동 기록 간격 (1-600초)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(), colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val newInterval = intervalInput.toFloatOrNull()?.coerceIn(1f, 600f) ?: 5f
                    onProjectNameChanged(tempProjectName)
                    sharedPrefs.edit().apply {
                        // The project name goes to both the caller callback and the preferences,
                        // so the in-memory name and the saved name match after Save.
                        putString("project_name", tempProjectName)
                        putString("epsg_code", selectedEpsg)
                        // newInterval is parsed and clamped to the range 1 to 600. For example,
                        // "0" becomes 1, "900" becomes 600, "abc" becomes 5, and "2.5" is stored
                        // as 2.5 but reopens as "2".
                        putFloat("recording_interval", newInterval)
                        putFloat("map_offset_x", offsetX.toFloatOrNull() ?: 0.0f)
                        putFloat("map_offset_y", offsetY.toFloatOrNull() ?: 0.0f)
                        putFloat("altitude_offset", altitudeOffset.toFloatOrNull() ?: 0.0f)

                        // The NTRIP fields are written again here, so typed values are kept even
                        // when no RTK button was pressed.
                        putString("ntrip_server", ntripServer)
                        putString("ntrip_port", ntripPort)
                        putString("ntrip_user", ntripUser)
                        putString("ntrip_password", ntripPassword)
                        putString("ntrip_mountpoint", ntripMountpoint)
                        // apply writes to disk in the background, while the in-memory preferences
                        // already hold the new values. onIntervalSaved and the dismiss that follow
                        // therefore see them.
                        apply()
                    }
                    onIntervalSaved(newInterval)
                    Toast.makeText(context, "저장되었습니다.", Toast.LENGTH_SHORT).show()
                    onDismissRequest()
                }
            ) { Text("저장") }
        },
        dismissButton = {
            Button(onClick = onDismissRequest) { Text("취소") }
        }
    )
}

/**
 * This lists the built-in caster presets as cards. Choosing one passes its server, port, user,
 * password and mountpoint, in that order, to onServerSelected. The caller is responsible for
 * closing the dialog.
 */
@Composable
fun NtripServerSelectionDialog(
    onDismissRequest: () -> Unit,
    onServerSelected: (String, String, String, String, String) -> Unit
) {
    // The preset list is built again on each composition. The blank user or password values matter
    // because the caller keeps its current credentials when a value is blank.
    val servers = listOf(
        NtripServerInfo("RTS1", "rts1.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM23"),
        NtripServerInfo("RTS2", "rts2.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM32"),
        NtripServerInfo("RTS3", "rts3.ngii.go.kr", "2101", "", "ngii", "GVRS"),
        NtripServerInfo("MYGPS", "kr.icecors.com", "8686", "", "", "Mountpoint")
    )

    // There is no confirm action. The dialog closes through the dismiss request or when the caller
    // reacts to a selection.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { /* No confirm button needed */ },
        title = { Text("NTRIP 서버 선택") },
        text = {
            LazyColumn {
                // items keys the cards by position. Each card shows the preset's fields and has
                // its own select button.
                items(servers) { server ->
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text(server.name, style = MaterialTheme.typography.titleSmall)
                            Text("IP: ${server.server}", style = MaterialTheme.typography.bodySmall)
                            Text("Port: ${server.port}", style = MaterialTheme.typography.bodySmall)
                            Text("Mountpoint: ${server.mountpoint}", style = MaterialTheme.typography.bodySmall)
                            // The selection callback receives the fields in server, port, user,
                            // password, mountpoint order, which must match the caller's lambda
                            // parameters.
                            Button(
                                onClick = {
                                    onServerSelected(server.server, server.port, server.user, server.password, server.mountpoint)
                                },
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                            ) {
                                Text("선택")
                            }
                        }
                    }
                }
            }
        }
    )
}
