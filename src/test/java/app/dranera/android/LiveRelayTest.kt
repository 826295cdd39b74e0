package app.dranera.android

import android.app.Notification
import android.content.Intent
import android.os.BatteryManager
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import app.dranera.mac.MacStandIn
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The live relay: the service started as the screen starts it, the Mac stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Host.Calls::class])
class LiveRelayTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var host: Host
    private lateinit var mac: MacStandIn
    private lateinit var model: PhoneViewModel
    private val macLog = ByteArrayOutputStream()

    @Before
    fun setUp() {
        host = Host()
        mac = MacStandIn("Studio", folder.newFolder().toPath(), folder.newFolder().toPath(), 0, 0, PrintStream(macLog, true))
        model = PhoneViewModel(host.app)
    }

    @After
    fun tearDown() {
        host.stopAll()
        mac.close()
        PhoneRinger.stop(host.app)
    }

    /** The next event of this type that the Mac got, skipping others. */
    private fun event(type: String): JSONObject {
        var found: JSONObject? = null
        assertTrue("no $type", host.waitUntil(10_000) {
            generateSequence { mac.events.poll() }.map(::JSONObject).firstOrNull { it.getString("type") == type }?.also { found = it } != null
        })
        return found!!
    }

    /** Pairs and starts the relay as the screen does; the resync's last event is returned. */
    private fun connected(): JSONObject {
        model.scanned(mac.liveCode())
        model.startCalls()
        return event("phone.ringState")
    }

    @Test
    fun pairsTheLiveRelayAloneAndRefusesABadCode() {
        model.scanned(mac.liveCode())
        assertEquals(LivePairing.parse(mac.liveCode()), LiveStore(host.app).load())
        assertTrue(LiveRuntime.mutable.value.paired)
        model.scanned("dranera://127.0.0.1?token=")
        assertEquals("Invalid code. Scan the current QR code on your Mac.", LiveRuntime.mutable.value.message)
        assertEquals(LivePairing.parse(mac.liveCode()), LiveStore(host.app).load())
    }

    @Test
    fun startResyncsThenStopAndForgetEndTheRelay() {
        assertEquals(JSONObject().put("type", "phone.ringState").put("on", false).put("sound", false).toString(), connected().toString())
        assertEquals("Connected to your Mac.", LiveRuntime.mutable.value.message)
        assertTrue(LiveRuntime.mutable.value.callRelayActive)
        model.stopCalls()
        host.settle()
        assertNull(LiveRuntime.service)
        assertTrue(host.waitUntil(5_000) { "Phone disconnected." in macLog.toString() })
        model.forgetCalls()
        assertNull(LiveStore(host.app).load())
        assertFalse(LiveRuntime.mutable.value.paired)
    }

    @Test
    fun aResetMacRefusesTheOldTokenAndThePhoneRetries() {
        connected()
        mac.command("reset")
        assertTrue(host.waitUntil(10_000) { "Refused a live connection with a wrong token." in macLog.toString() })
        assertEquals("Can't reach your Mac. Retrying…", LiveRuntime.mutable.value.message)
    }

    @Test
    fun callStateAndControlsGoBothWays() {
        shadowOf(host.app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.example.dialer")
        connected()
        host.notify("com.example.dialer", "Ada Lovelace", "Incoming call", Notification.CATEGORY_CALL)
        host.call(TelephonyManager.CALL_STATE_RINGING)
        val ringing = event("call.updated")
        assertEquals("Ada Lovelace", ringing.getString("caller"))
        assertEquals("ringing", ringing.getString("state"))
        assertEquals("incoming", ringing.getString("direction"))
        assertTrue(ringing.getBoolean("canAnswer"))
        val id = ringing.getString("id")
        mac.command("end $id") // not while ringing
        mac.command("answer someone-else")
        mac.command("answer $id")
        val answered = event("call.updated")
        assertEquals(id to "active", answered.getString("id") to answered.getString("state"))
        assertTrue(answered.getBoolean("canEnd"))
        mac.command("end $id")
        assertEquals(id, event("call.ended").getString("id"))
    }

    @Test
    fun mirrorsChosenAppsAndTakesDismissAndReply() {
        LiveStore(host.app).setAllowedApps(setOf("com.example.chat"))
        connected()
        host.notify("com.example.other", "Not chosen", "skipped")
        val replies = mutableListOf<String>()
        val reply = host.replyAction { replies += it }
        val sbn = host.notify("com.example.chat", "Ada", "Lunch?", actions = listOf(reply))
        val posted = event("notif.posted")
        assertEquals(listOf("com.example.chat", "com.example.chat", "Ada"), listOf("app", "appName", "title").map(posted::getString))
        assertEquals("Lunch?", posted.getString("text"))
        assertTrue(posted.getBoolean("canReply"))
        val id = posted.getString("id")
        mac.command("reply $id On my way")
        assertTrue(host.waitUntil(5_000) { replies == listOf("On my way") })
        mac.command("dismiss $id")
        assertEquals(id, event("notif.removed").getString("id"))
        assertTrue(host.listener!!.activeNotifications.none { it.key == sbn.key })
    }

    @Test
    fun batteryStatusOnConnectAndOnChange() {
        fun battery(level: Int, plugged: Int) = host.app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, plugged),
        )
        battery(45, 0)
        model.scanned(mac.liveCode())
        model.startCalls()
        assertEquals("{\"type\":\"status\",\"battery\":90,\"charging\":false}", event("status").toString())
        battery(46, BatteryManager.BATTERY_PLUGGED_USB)
        // Robolectric hands the sticky intent to the new receiver at once too, so 90 may come twice.
        assertEquals("{\"type\":\"status\",\"battery\":92,\"charging\":true}", generateSequence { event("status") }.first { it.getInt("battery") != 90 }.toString())
    }

    @Test
    fun restartsAfterBootOnlyWhenEnabled() {
        model.scanned(mac.liveCode())
        RelayRestarter().onReceive(host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(host.app).nextStartedService)
        LiveStore(host.app).setEnabled(true)
        RelayRestarter().onReceive(host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        host.settle()
        event("call.snapshot")
        assertNotNull(LiveRuntime.service)
    }

    @Test
    fun ringsFromTheMacUntilStopped() {
        connected()
        mac.command("ring")
        assertTrue(event("phone.ringState").let { it.getBoolean("on") && it.getBoolean("sound") })
        assertTrue(PhoneRinger.isRinging())
        host.tapNotificationAction("Stop")
        assertFalse(event("phone.ringState").getBoolean("on"))
        assertFalse(PhoneRinger.isRinging())
        mac.command("ring")
        assertTrue(event("phone.ringState").getBoolean("on"))
        mac.command("stop")
        assertFalse(event("phone.ringState").getBoolean("on"))
    }

    @Test
    fun ringingStopsByItselfAfterAMinute() {
        val audio = host.app.getSystemService(android.media.AudioManager::class.java)
        audio.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 2, 0)
        PhoneRinger.start(host.app)
        assertEquals(audio.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM), audio.getStreamVolume(android.media.AudioManager.STREAM_ALARM))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS)
        assertTrue(PhoneRinger.isRinging())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertFalse(PhoneRinger.isRinging())
        assertEquals(2, audio.getStreamVolume(android.media.AudioManager.STREAM_ALARM))
    }
}
