package app.dranera.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Restarts the live relay after a reboot or an app update, if the relay is
 *  enabled and a stored pairing exists. */
class RelayRestarter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (
            intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        restartIfEnabled(context)
    }

    companion object {
        fun restartIfEnabled(context: Context) {
            val store = LiveStore(context)
            // Nothing to reconnect when the relay is off or no pairing is stored.
            if (!store.enabled || store.load() == null) return
            // A failure to start the service is swallowed so the receiver itself never throws.
            runCatching { MacConnectionService.start(context) }
        }
    }
}
