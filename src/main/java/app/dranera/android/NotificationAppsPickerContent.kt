/*
 * Draws the screen where the user picks which apps' notifications go to the Mac. The class holds
 * two caller-supplied states, the app list and the allowed package set, and invoking it draws a
 * header with a Done button above the list. The list area shows a spinner or a lazy list,
 * depending on whether the list has arrived. Every row gets the same store and allowed state.
 */
package app.dranera.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NotificationAppsPickerContent(
    private val store: LiveStore,
    private val onDone: () -> Unit,
    // Null while loading: the screen shows a spinner until the list arrives.
    private val apps: MutableState<List<PickableApp>?>,
    // The allowed package set, handed to each row.
    private val allowed: MutableState<Set<String>>,
) {
    /**
     * Being an operator invoke, the instance is called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        // Header row with a Done button, then the app list below it.
        Column(
            modifier =
                Modifier
                    .safeDrawingPadding()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the text column take the leftover width, which keeps the Done
                // button pinned at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Apps on your Mac", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Only the apps you turn on are sent to the Mac. Silent notifications " +
                            "always stay on the phone.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                TextButton(onClick = onDone) { Text("Done") }
            }

            // Reading the state here ties this composable to it, so setting the list later swaps
            // the spinner for the list.
            val list = apps.value
            if (list == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The recent flag splits the list into two disjoint parts that keep the
                    // original order: [A recent, B, C recent] gives Recent A, C, then B.
                    val recent = list.filter { it.recent }
                    // With no recent apps, neither the label nor the spacer is emitted.
                    if (recent.isNotEmpty()) {
                        item { SectionLabel("Recent") }
                        // Recent keys are prefixed so they never clash with the same app below.
                        items(recent, key = { "r${it.packageName}" }) { AppRow(it, store, allowed) }
                        item { Spacer(modifier = Modifier.height(4.dp)) }
                    }
                    // Lazy list keys must be unique, so two entries with the same package name
                    // here would fail.
                    items(list.filter { !it.recent }, key = { it.packageName }) {
                        AppRow(it, store, allowed)
                    }
                }
            }
        }
    }
}
