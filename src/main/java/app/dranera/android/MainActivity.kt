/*
 * Hosts the single Compose screen, fed by two sources: PhoneViewModel's state for the file bridge
 * and LiveRuntime's flow for the relay. Buttons call into the model, the system document pickers
 * and the notification-access settings, and the pickers hand their chosen URIs back to the model.
 * Files shared from other apps arrive as activity intents and are passed to the model as well.
 */
package app.dranera.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The main screen: pairing, the file bridge and the live relay's controls. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps one model across configuration changes, so the bridge's state survives
     * rotation.
     */
    private val model: PhoneViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, because after a configuration change getIntent still returns the
        // same share and would deliver it twice.
        if (savedInstanceState == null) share(intent)
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { Screen(model) } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Delivers shares that arrive while the activity already exists.
        share(intent)
    }

    /** A file shared from another app waits until the user sends it. */
    private fun share(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        // The deprecated overload works on every API level; the class-taking one needs API 33.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(model::receiveShare)
    }
}

@Composable
private fun Screen(model: PhoneViewModel) {
    val state by model.state.collectAsState()
    // Collecting both flows recomposes the screen when either the bridge state or the relay state
    // changes.
    val live by LiveRuntime.mutable.collectAsState()
    var code by remember { mutableStateOf("") }
    var picking by remember { mutableStateOf(false) }
    // Holds the chosen offer between tapping Download and the CreateDocument result, because that
    // callback receives only the URI.
    var downloading by remember { mutableStateOf<Offer?>(null) }
    // A cancelled picker returns null, and then nothing is sent.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(model::send) }
    // CreateDocument is launched with the offer's name as the suggested file name.
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val offer = downloading
        // A cancelled save dialog gives a null uri, so no download starts.
        if (uri != null && offer != null) model.download(offer, uri)
    }
    // The relay starts whatever the answer: without these it still mirrors notifications and rings.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { model.startCalls() }
    val context = LocalContext.current
    // Only the bridge's buttons wait for the model; the relay's buttons stay enabled while it is
    // busy.
    val ready = !state.busy

    Column(
        Modifier.safeDrawingPadding().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("DraneRa", style = MaterialTheme.typography.headlineSmall)
        // A null macName shows "No Mac paired".
        Text(state.macName?.let { "Mac: $it" } ?: "No Mac paired")
        Text(state.message)
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Pairing code") }, singleLine = true)
        Button(onClick = { model.scanned(code) }, enabled = ready) { Text("Pair") }
        // Appears only while a shared file is waiting; the model keeps it until it is sent.
        state.sharedFile?.let { uri -> Button(onClick = { model.send(uri) }, enabled = ready) { Text("Send shared file") } }
        // Refresh, send, forget and the offer list appear only while the bridge is paired.
        if (state.paired) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { model.refresh() }, enabled = ready) { Text("Refresh") }
                Button(onClick = { open.launch(arrayOf("*/*")) }, enabled = ready) { Text("Send a file") }
                Button(onClick = { model.forget() }, enabled = ready) { Text("Forget") }
            }
            state.offers.forEach { offer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${offer.name} (${offer.size} bytes)", Modifier.weight(1f))
                    // Records the offer before launching, so the result callback knows which offer
                    // to download.
                    TextButton(onClick = { downloading = offer; create.launch(offer.name) }, enabled = ready) { Text("Download") }
                }
            }
        }
        HorizontalDivider()
        Text("Call relay", style = MaterialTheme.typography.titleMedium)
        // An empty message hides the line rather than leaving a blank row.
        if (live.message.isNotEmpty()) Text(live.message)
        Text(if (live.active) "Notification access is on." else "Notification access is off.")
        // Opens the system's notification-access list; granting access happens there, outside the
        // app.
        Button(onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) { Text("Notification access") }
        // The relay's controls appear only once a live pairing exists.
        if (live.paired) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button follows live.enabled: stop directly, or start after asking for the
                // relay's runtime permissions, which starts the relay whatever the answer.
                if (live.enabled) Button(onClick = { model.stopCalls() }) { Text("Stop call relay") }
                else Button(onClick = { permissions.launch(relayPermissions) }) { Text("Start call relay") }
                Button(onClick = { model.forgetCalls() }) { Text("Forget calls pairing") }
            }
        }
        // Choosing the mirrored apps does not depend on any pairing.
        Button(onClick = { picking = true }) { Text("Notification apps") }
    }
    // Drawn after the column while picking is true, and onDone hides it again.
    if (picking) NotificationAppsPicker(onDone = { picking = false })
}

/** Call state and call control (PhoneCallRelay), and the relay's notifications. */
private val relayPermissions = listOfNotNull(
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.ANSWER_PHONE_CALLS,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
).toTypedArray()
