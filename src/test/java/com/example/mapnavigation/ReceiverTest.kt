/*
 * Tests the Bluetooth receiver and NTRIP paths against a shadow device, MYGPS-R1, paired before
 * each test, whose socket's piped streams let a test feed what the receiver sends and read what
 * the app writes. An NtripCaster on a free loopback port plays the correction server; saveServer
 * points the app's settings at it, and it is closed after each test.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.Socket
import java.util.Locale
import java.util.UUID
import ntripcaster.NtripCaster
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class ReceiverTest {
    @get:Rule(order = 0)
    val setup = AppSetup()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Port 0 lets the OS pick a free port, read back through caster.port; JUnit makes a fresh
     * instance, and so a fresh caster, for each test.
     */
    private val caster = NtripCaster(0, "user", "pass", "sourcepass", "RTCM32", "VRS")
    private val receiver: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("MYGPS-R1") }
    /**
     * 3730.0000,N is 37° 30' = 37.5 and 12700.6000,E is 127° 0.6' = 127.01; fix quality 4 is RTK
     * fixed in NMEA, and 45.2 M is the altitude the tests look for.
     */
    private val gga = "\$GNGGA,123519.00,3730.0000,N,12700.6000,E,4,12,0.8,45.2,M,25.0,M,1.0,0000*6A\r\n"

    @Before
    fun pairReceiver() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(receiver))
    }

    @After
    fun stopCaster() = caster.close()

    /**
     * Robolectric's shadow returns the socket cached in its static bluetoothSocket field whatever
     * the UUID, so this is the socket the app connected.
     */
    private fun socket(): BluetoothSocket = receiver.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    private fun saveServer(password: String, mountpoint: String) {
        prefs().edit().putString("ntrip_server", "127.0.0.1").putString("ntrip_port", caster.port.toString())
            .putString("ntrip_user", "user").putString("ntrip_password", password).putString("ntrip_mountpoint", mountpoint).commit()
    }

    /** Picks the paired receiver in settings and connects it; the settings stay open. */
    private fun connectReceiver(): BluetoothSocket {
        rule.menu("설정")
        rule.click("파일링 된 기기 선택")
        rule.onNodeWithText("MYGPS-R1", substring = true).performClick()
        rule.scrollDialogTo("연결")
        rule.click("연결")
        rule.waitForText("상태: 블루투스: 연결됨")
        return socket()
    }


    @Test
    fun receiverGgaMovesThePositionAndShowsRtkFixed() {
        val socket = connectReceiver()
        // Closes the settings dialog that connectReceiver leaves open.
        rule.click("취소")
        // The feeder is piped into the socket's input, so these bytes reach the app as if the
        // receiver sent them.
        shadowOf(socket).inputStreamFeeder.write(gga.toByteArray())
        rule.waitForText("RTK고정")
        rule.icon("poi")
        val expected = epsg5186(37.5, 127.01)
        assertTrue(rule.exists(String.format(Locale.US, "%.3f", expected.x)))
        assertTrue(rule.exists("고도: 45.2m"))
    }

    @Test
    fun mountPointsFetchedFromTheCasterFillTheMenu() {
        // With no mountpoint set, the caster answers with its sourcetable, which lists RTCM32 and
        // VRS.
        saveServer("pass", "")
        rule.menu("설정")
        rule.scrollDialogTo("마운트포인트 가져오기")
        rule.click("마운트포인트 가져오기")
        rule.waitForText("VRS")
        rule.click("VRS")
        rule.click("저장")
        assertTrue(prefs().getString("ntrip_mountpoint", null) == "VRS")
    }

    @Test
    fun rtcmFromTheCasterReachesTheReceiverAndItsGgaReachesTheCaster() {
        saveServer("pass", "RTCM32")
        val socket = connectReceiver()
        // The test expects this GGA to be forwarded to the caster, which keeps each line
        // containing GGA in ggaLines, read on its own thread, hence the waitFor below.
        shadowOf(socket).inputStreamFeeder.write(gga.toByteArray())
        rule.scrollDialogTo("RTK 전송")
        rule.click("RTK 전송")
        rule.waitForText("상태: Ntrip 서버 연결됨")
        rule.waitFor { caster.ggaLines.isNotEmpty() }
        assertTrue(caster.ggaLines[0].startsWith("\$GNGGA,123519.00"))

        val rtcm = byteArrayOf(0xD3.toByte(), 0x00, 0x04, 0x3E, 0xD0.toByte(), 0x00, 0x03, 0x11, 0x22, 0x33)
        Socket("127.0.0.1", caster.port).use { source ->
            source.getOutputStream().write("SOURCE sourcepass /RTCM32\r\nSource-Agent: NTRIP test\r\n\r\n".toByteArray())
            // Reads the ICY 200 OK line, so the bytes go out only after the caster has accepted
            // the source.
            source.getInputStream().bufferedReader().readLine()
            source.getOutputStream().write(rtcm)
            val sink = shadowOf(socket).outputStreamSink
            // Waits until the whole payload has reached the sink, so the read below takes it in
            // one go.
            rule.waitFor { sink.available() >= rtcm.size }
            val received = ByteArray(rtcm.size).also { sink.read(it) }
            assertArrayEquals(rtcm, received)
        }
    }

    @Test
    fun wrongPasswordGivesAnErrorStatus() {
        saveServer("wrong", "RTCM32")
        rule.menu("설정")
        rule.scrollDialogTo("RTK 설정")
        rule.click("RTK 설정")
        // The caster rejects the wrong Basic credentials with this exact status line.
        rule.waitForText("상태: Ntrip 오류: HTTP/1.0 401 Unauthorized")
    }

    @Test
    fun droppedLinkOpensTheDialogAndReconnectConnectsAgain() {
        val socket = connectReceiver()
        rule.click("취소")
        // Closing the feeder ends the socket's input stream, which the test expects the app to
        // treat as a dropped link.
        shadowOf(socket).inputStreamFeeder.close()
        rule.waitForText("Переподключиться")
        assertTrue(rule.exists("블루투스: 연결 해제됨"))
        // Clears the shadow's cached socket, whose input is closed, so the reconnect gets a fresh
        // one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        rule.click("Переподключиться")
        rule.waitForText("블루투스: 연결됨")
        assertFalse(rule.exists("Переподключиться"))
    }

    @Test
    fun discoveryListsAFoundDevice() {
        rule.menu("설정")
        rule.scrollDialogTo("기기 다시 검색 (페어링용)")
        rule.click("기기 다시 검색 (페어링용)")
        rule.waitForText("주변 기기 검색 중...")
        val found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB").also { shadowOf(it).setName("MYGPS-NEW") }
        // This device is not among the bonded ones, so the test expects the (Not Paired) suffix.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        rule.waitForText("MYGPS-NEW (Not Paired)")
    }

    @Test
    fun fiveRtkStopClicksPhoneAndPasswordGiveAnActivationCode() {
        rule.menu("설정")
        rule.scrollDialogTo("RTK 종료")
        repeat(5) { rule.click("RTK 종료") }
        rule.onNodeWithText("전화번호 입력").performTextInput("010-1234-5678")
        rule.click("다음")
        rule.onNodeWithText("비밀번호 입력").performTextInput("0000")
        rule.click("확인")
        rule.waitForToast("비밀번호가 틀렸습니다.")
        assertFalse(rule.exists("생성된 활성 코드", substring = true))
        rule.onNodeWithText("비밀번호 입력").performTextReplacement("3351")
        rule.click("확인")
        assertTrue(rule.exists("생성된 활성 코드: E60124F2"))
    }
}
