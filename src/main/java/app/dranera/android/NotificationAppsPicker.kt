/*
 * Builds the list of apps whose notifications can be mirrored and shows it in a full-screen dialog
 * with one switch per app. pickableApps merges recent notifiers, stored allowed apps and launcher
 * apps into one deduplicated, sorted list with rendered icons. NotificationAppsPicker loads that
 * list off the main thread and splits it into a recent section and an all-apps section. Every
 * toggle goes through saveAllowedApps, which writes the set to LiveStore and then resyncs
 * NotificationMirror; the internal AppRow overload lets another screen reuse the row while keeping
 * a shared MutableState set in step with the store.
 */
package app.dranera.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Install snapshot. Most-recently-seen first, then everything previously allowed, then all launcher apps.
fun pickableApps(context: Context, recentNewestLast: List<String>): List<PickableApp> {
    val pm = context.packageManager
    // Newest first only matters for which duplicate survives distinct; the final sort orders
    // recent apps by label, not by recency.
    val recent = recentNewestLast.asReversed()
    val launcher =
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }
    // distinct keeps the first occurrence, so a package that is both recent and allowed is listed
    // once. The app's own package is always excluded.
    return (recent + LiveStore(context).getAllowedApps() + launcher)
        .distinct()
        .filter { it != context.packageName }
        .mapNotNull { pkg ->
            val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: return@mapNotNull null
            val icon = runCatching {
                // The icon is drawn into a 96x96 ARGB bitmap; any failure leaves icon null, and
                // AppRow then shows an empty box instead.
                val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
                pm.getApplicationIcon(info).apply { setBounds(0, 0, 96, 96) }.draw(Canvas(bmp))
                bmp.asImageBitmap()
            }.getOrNull()
            PickableApp(pkg, pm.getApplicationLabel(info).toString(), icon, recent.contains(pkg))
        }
        .sortedWith(compareBy({ !it.recent }, { it.label.lowercase() }))
}

@Composable
fun NotificationAppsPicker(onDone: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LiveStore(context) }
    // Read once when first composed; after that the state is the source for the switches and only
    // save changes it.
    var allowed by remember { mutableStateOf(store.getAllowedApps()) }
    var apps by remember { mutableStateOf<List<PickableApp>?>(null) }

    // Local state is set first so the switches redraw at once, then the set is persisted and the
    // mirror resynced.
    fun save(next: Set<String>) {
        allowed = next
        saveAllowedApps(store, next)
    }

    LaunchedEffect(Unit) {
        // recentApps is copied with toList before the work moves to Dispatchers.Default, where the
        // PackageManager queries and icon drawing run.
        val recent = NotificationMirror.recentApps.toList()
        apps = withContext(Dispatchers.Default) { pickableApps(context, recent) }
    }

    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                Text("Mirror notifications to Creator", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Pick the apps whose notifications show on the Creator's 🔔 line. Recently " +
                        "notifying apps are marked and listed first. Clearing on the Creator side never " +
                        "dismisses anything here.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                )
                // apps stays null until the LaunchedEffect finishes, which also hides the count
                // row and list.
                if (apps == null) {
                    Text("Loading…", style = MaterialTheme.typography.bodySmall)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (allowed.isEmpty()) "Mirroring off"
                            else "Mirroring ${allowed.size} app(s)",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (allowed.isNotEmpty()) {
                            // Saves an empty set, which turns mirroring off for every app.
                            TextButton(onClick = { save(emptySet()) }, contentPadding = PaddingValues(0.dp)) {
                                Text("Stop mirroring all")
                            }
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    // weight with fill = false lets the list shrink to its content yet never push
                    // the Done button off screen.
                    LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
                        // apps is non-null in this branch. Keys use packageName, which distinct in
                        // pickableApps keeps unique.
                        val recent = apps!!.filter { it.recent }
                        val rest = apps!!.filter { !it.recent }
                        if (recent.isNotEmpty()) item { SectionLabel("RECENTLY NOTIFYING") }
                        items(recent, key = { it.packageName }) { app ->
                            AppRow(app, app.packageName in allowed) { on ->
                                save(if (on) allowed + app.packageName else allowed - app.packageName)
                            }
                        }
                        if (rest.isNotEmpty()) item { SectionLabel("ALL APPS") }
                        items(rest, key = { it.packageName }) { app ->
                            AppRow(app, app.packageName in allowed) { on ->
                                save(if (on) allowed + app.packageName else allowed - app.packageName)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Done") }
            }
        }
    }
}

/** Persists the allowed apps and resyncs the mirror; both pickers save through here. */
internal fun saveAllowedApps(store: LiveStore, next: Set<String>) {
    // The store is written before the resync, with whatever listener instance
    // CallNotificationListener holds at that moment.
    store.setAllowedApps(next)
    NotificationMirror.resync(CallNotificationListener.instance)
}

/** NotificationAppsPickerContent's row: the same row, saved like NotificationAppsPicker's. */
@Composable
internal fun AppRow(app: PickableApp, store: LiveStore, allowed: MutableState<Set<String>>) {
    // The shared state is updated first, and its new value is what gets saved, so the caller's
    // state and the store stay the same.
    AppRow(app, app.packageName in allowed.value) { on ->
        allowed.value = if (on) allowed.value + app.packageName else allowed.value - app.packageName
        saveAllowedApps(store, allowed.value)
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}

@Composable
private fun AppRow(app: PickableApp, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // An empty 36dp box stands in for a missing icon so labels stay aligned.
        app.icon?.let { Image(it, null, Modifier.size(36.dp)) } ?: Box(Modifier.size(36.dp))
        Text(app.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onCheckedChange = onChange)
    }
}
