package app.dranera.android

import androidx.compose.ui.graphics.ImageBitmap

/** An installed app the user can pick. */
data class PickableApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    /** Whether the app posted a notification recently. */
    val recent: Boolean,
)
