/*
 * Parses and stores the file bridge's pairing, and holds what both pairings share: reading the
 * token from a code and the error for a rejected token. Pairing.parse keeps only scheme, host and
 * port as the origin, so any other query parameters in the code are dropped.
 */
package app.dranera.android

import android.content.Context
import java.net.URI
import java.net.URLDecoder

/** The file bridge's pairing: the Mac's origin (`http://HOST:PORT`) and the token sent as Bearer. */
data class Pairing(val origin: String, val token: String) {
    companion object {
        /** Parses a files code, `http://HOST:PORT/pair?token=TOKEN`. */
        fun parse(raw: String): Pairing {
            // A string that URI cannot parse becomes null and fails the require with the
            // user-facing message.
            val uri = runCatching { URI(raw.trim()) }.getOrNull()
            val token = uri?.token()
            require(
                uri != null && uri.scheme == "http" && !uri.host.isNullOrEmpty() && uri.port > 0 &&
                    uri.path == "/pair" && !token.isNullOrEmpty(),
            ) { "Scan the QR code in the Mac's Phone tab." }
            // The origin is rebuilt from host and port alone, with no trailing slash, ready for
            // request paths to be appended.
            return Pairing("http://${uri.host}:${uri.port}", token)
        }
    }
}

/** A scanned code's `token` query value, decoded. */
internal fun URI.token(): String? =
    rawQuery?.split('&')?.firstOrNull { it.startsWith("token=") }?.let { URLDecoder.decode(it.removePrefix("token="), "UTF-8") }

/** The Mac no longer accepts this pairing's token (HTTP 401). */
class PairingExpired : Exception("Pairing was reset on your Mac.")

/** Keeps the file bridge's pairing in SharedPreferences. */
class PairingStore(context: Context) {
    /**
     * This file is separate from LiveStore's, so the two pairings are kept and cleared apart.
     */
    private val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    fun load(): Pairing? {
        val origin = prefs.getString("origin", null) ?: return null
        // Returns null unless both origin and token are stored; the elvis return inside the
        // constructor call exits load early.
        return Pairing(origin, prefs.getString("token", null) ?: return null)
    }

    fun save(pairing: Pairing) {
        prefs.edit().putString("origin", pairing.origin).putString("token", pairing.token).apply()
    }

    fun clear() {
        // Empties the whole pairing file, since it holds only this pairing.
        prefs.edit().clear().apply()
    }
}
