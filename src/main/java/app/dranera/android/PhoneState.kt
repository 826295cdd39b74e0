/*
 * An immutable snapshot of the pairing, the status text, the busy flag, the offers and the shared
 * file; the defaults describe an unpaired phone.
 */
package app.dranera.android

import android.net.Uri

data class PhoneState(
    val paired: Boolean = false,
    val macName: String? = null,
    val message: String = "Turn on the Phone bridge on your Mac, then scan its QR code.",
    val busy: Boolean = false,
    val offers: List<Offer> = emptyList(),
    val sharedFile: Uri? = null,
)
