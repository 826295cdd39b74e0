/*
 * Ends the find-my-phone ring whenever the system delivers a broadcast to this receiver, whatever
 * the intent's action.
 */
package app.dranera.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The find-my-phone notification's Stop action, tap and swipe-away all end the ring here. */
class StopRingingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = PhoneRinger.stop(context)
}
