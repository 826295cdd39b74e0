package app.dranera.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The main screen as the user sees it: each tap reaches the model, the service or the picker behind it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: Host

    @Before
    fun setUp() {
        host = Host()
    }

    @After
    fun tearDown() = host.stopAll()

    @Test
    fun aTypedCodeReachesPairingAndASharedFileWaits() {
        val shared = Uri.parse("content://${Host.AUTHORITY}/shared.txt")
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared)).setup()
        compose.onNodeWithText("Send shared file").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("not a code")
        compose.onNodeWithText("Pair").performClick()
        host.settle()
        compose.onNodeWithText("Scan the QR code in the Mac's Phone tab.").assertExists()
    }

    @Test
    fun notificationAccessOpensTheListenerSettings() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Notification access is off.").assertExists()
        compose.onNodeWithText("Notification access").performClick()
        host.settle()
        assertTrue(LiveRuntime.mutable.value.active)
        compose.onNodeWithText("Notification access is on.").assertExists()
    }

    @Test
    fun theAppsPickerSavesEachToggle() {
        LiveStore(host.app).setEnabled(true) // the listener notes recent apps while the relay is on
        host.notify("com.example.chat", "Ada", "Lunch?")
        repeat(20) { host.notify("com.example.z$it", "Bo", "Hi") } // a list taller than the dialog
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Notification apps").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("com.example.chat")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("com.example.chat").performClick()
        assertEquals(setOf("com.example.chat"), LiveStore(host.app).allowedApps)
        compose.onNodeWithText("Stop mirroring all").performClick()
        assertFalse(LiveStore(host.app).notifications)
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Mirror notifications to Creator").assertDoesNotExist()
    }
}
