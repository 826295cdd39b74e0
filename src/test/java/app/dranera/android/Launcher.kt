package app.dranera.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.telephony.TelephonyManager
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the real MainActivity under Robolectric (the app's host here) and takes a
 * user's steps, one a line, from the file that -Dsteps names or else from standard input, printing the screen's text after each and writing
 * it as target/screen.png. Steps: type TEXT | tap LABEL | share FILE | pick FILE | wait [SECONDS] |
 * notify PACKAGE TITLE: TEXT | call ringing|offhook|idle | notification-action LABEL.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Host.Calls::class], qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val host = Host()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val model = ViewModelProvider(activity)[PhoneViewModel::class.java]
        // Another app's notifications take replies, which it prints.
        val reply = host.replyAction { println("The app got the reply: $it") }
        host.settle()
        show(activity)
        val steps = System.getProperty("steps").orEmpty().let { if (it.isEmpty()) System.`in`.bufferedReader() else File(it).bufferedReader() }
        for (line in steps.lineSequence()) {
            val (step, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("> ${line.trim()}")
            host.settle() // what arrived while the step was typed
            runCatching {
                when (step) {
                    "type" -> compose.onNode(hasSetTextAction()).performTextReplacement(rest)
                    "tap" -> {
                        // A control may still be loading (the apps picker loads in the background).
                        runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithText(rest).fetchSemanticsNodes().isNotEmpty() } }
                        compose.onAllNodesWithText(rest).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                    }
                    "share" -> controller.newIntent(Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, host.uri(File(rest).absoluteFile)))
                    "pick" -> host.pick(activity, File(rest).absoluteFile)
                    "wait" -> rest.toLongOrNull()?.let { host.waitUntil(it * 1_000) { false } } ?: host.waitUntil { !model.state.value.busy }
                    "notify" -> rest.split(" ", limit = 2).let { (pkg, message) -> host.notify(pkg, message.substringBefore(":"), message.substringAfter(":").trim(), actions = listOf(reply)) }
                    "call" -> host.call(mapOf("ringing" to TelephonyManager.CALL_STATE_RINGING, "offhook" to TelephonyManager.CALL_STATE_OFFHOOK, "idle" to TelephonyManager.CALL_STATE_IDLE).getValue(rest))
                    "notification-action" -> host.tapNotificationAction(rest)
                    else -> println("Steps: type TEXT | tap LABEL | share FILE | pick FILE | wait [SECONDS] | notify PACKAGE TITLE: TEXT | call ringing|offhook|idle | notification-action LABEL")
                }
            }.onFailure { println("That step failed: ${it.message}") }
            host.settle()
            show(activity)
        }
    }

    private fun show(activity: MainActivity) {
        compose.waitForIdle()
        println(compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).joinToString("\n", postfix = "\n"))
        val view: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A node's text, in brackets when it can be tapped, then its children's. */
    private fun texts(node: SemanticsNode): List<String> {
        val text = (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("${node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull() ?: ""}: [$it]") }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty())
            .map { if (SemanticsActions.OnClick in node.config && SemanticsActions.SetText !in node.config) "[$it]" else it }
        return text + node.children.flatMap(::texts)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
