/*
 * Parses a scanned pairing string as a URI. The part before '#' becomes the file pairing. An
 * optional fragment must start with "live=", and its URL-decoded remainder becomes the live
 * pairing. Both pairings must name the same host.
 */
package app.dranera.android

import java.net.URI
import java.net.URLDecoder

/** Files and live relay may only be trusted as two routes to the same Mac. */
data class PhonePairing(val files: Pairing, val live: LivePairing?) {
    companion object {
        fun parse(raw: String): PhonePairing {
            val uri = try { URI(raw.trim()) } catch (_: Exception) {
                throw IllegalArgumentException("Scan the QR code in the Mac's Phone tab.")
            }
            // The fragment is cut off first so Pairing.parse never sees the live section.
            val files = Pairing.parse(raw.trim().substringBefore('#'))
            val fragment = uri.rawFragment ?: return PhonePairing(files, null)
            if (!fragment.startsWith("live=")) throw IllegalArgumentException("Invalid Mac pairing code.")
            val live = LivePairing.parse(URLDecoder.decode(fragment.removePrefix("live="), "UTF-8"))
            // For example, a files origin on one host and a live pairing on another are rejected.
            if (URI(files.origin).host != live.host) {
                throw IllegalArgumentException("The pairing addresses must refer to the same Mac.")
            }
            return PhonePairing(files, live)
        }
    }
}
