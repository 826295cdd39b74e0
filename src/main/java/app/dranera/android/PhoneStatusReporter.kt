package app.dranera.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import org.json.JSONObject

// PhoneStatusReporter sends the phone's battery level and charging state to
// the connected Mac. BATTERY_CHANGED arrives as a sticky broadcast on
// registration (feeding one immediate report) and again on every change;
// unchanged values are not sent again.
class PhoneStatusReporter(private val context: Context) {

    private var registered = false
    /**
     * -1 never matches a real level, so the first report after start or stop always goes out.
     */
    private var lastBattery = -1
    private var lastCharging: Boolean? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            report(intent, force = false)
        }
    }

    fun start() {
        // When already registered, only fetch the sticky intent to force a fresh report.
        val sticky = if (!registered) {
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } else {
            // A null receiver only returns the current sticky intent and registers nothing, so
            // unregistering stays balanced.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
        registered = true
        if (sticky != null) report(sticky, force = true)
    }

    fun stop() {
        if (registered) {
            runCatching { context.unregisterReceiver(receiver) }
            registered = false
        }
        lastBattery = -1
        lastCharging = null
    }

    private fun report(intent: Intent, force: Boolean) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Skips intents without a level or with a zero scale, which would divide by zero below.
        if (level < 0 || scale <= 0) return
        // Scales to a percentage, e.g. level 45 of scale 50 gives 90.
        val battery = ((level * 100) / scale).coerceIn(0, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // Plugged in counts as charging even when status says otherwise, and so does a full
        // battery.
        val charging = plugged != 0 ||
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        if (!force && battery == lastBattery && charging == lastCharging) return
        lastBattery = battery
        lastCharging = charging

        LiveRuntime.emit(
            JSONObject().put("type", "status")
                .put("battery", battery)
                .put("charging", charging),
        )
    }
}
