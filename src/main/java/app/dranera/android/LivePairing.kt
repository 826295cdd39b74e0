/*
 * Turns a scanned live code into the host, port and token that the relay connects with, and
 * rejects any code that does not yield all three.
 */
package app.dranera.android

import java.net.URI

/** The live relay's pairing: the Mac's host and port and the token sent in the hello line. */
data class LivePairing(val host: String, val port: Int, val token: String) {
    companion object {
        /** Parses a live code, `dranera://HOST:PORT?token=TOKEN`. */
        fun parse(raw: String): LivePairing {
            // A string that URI cannot parse becomes null, so it fails the require below with the
            // same message instead of throwing URISyntaxException.
            val uri = runCatching { URI(raw.trim()) }.getOrNull()
            val token = uri?.token()
            require(
                uri != null && uri.scheme == "dranera" && !uri.host.isNullOrEmpty() && uri.port > 0 &&
                    uri.path.orEmpty().trim('/').isEmpty() && !token.isNullOrEmpty(),
            ) { "Invalid live pairing code." }
            return LivePairing(uri.host, uri.port, token)
        }
    }
}
