/*
 * Watches call state on each active SIM subscription, or on the default telephony manager when
 * none are listed, and feeds every change to a CallSessionTracker. Each change is turned into JSON
 * call events emitted through LiveRuntime. start must succeed before changed, caller and act do
 * anything. stop runs the recorded unregister lambdas and resets the tracker and the shared
 * callRelayActive flag. Caller names come from CallNotificationListener when a new session
 * appears, or later through caller and resync. act re-reads live telephony state and acts only
 * when exactly one subscription is non-idle.
 */
package app.dranera.android

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

import org.json.JSONArray
import org.json.JSONObject

class PhoneCallRelay(private val context: Context) {
    private val tracker = CallSessionTracker()
    /**
     * Holds one undo lambda per registered listener; stop runs and clears them.
     */
    private val cleanup = mutableListOf<() -> Unit>()
    private val managers = mutableListOf<TelephonyManager>()
    private var registered = false
    /**
     * Wall-clock time at which the current session id first appeared; reset to 0 when the session
     * ends.
     */
    private var sessionWallTime = 0L

    private fun permission(name: String) =
        context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
    private fun controlAllowed() = permission(Manifest.permission.ANSWER_PHONE_CALLS)

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Repeated calls are harmless once registration has succeeded.
        if (registered) return true
        if (!permission(Manifest.permission.READ_PHONE_STATE)) return false
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return false
        return try {
            val ids = context.getSystemService(SubscriptionManager::class.java)
                .activeSubscriptionInfoList?.map { it.subscriptionId }.orEmpty()
            // With no listed subscriptions, the base manager is watched under the id -1.
            val identified = if (ids.isEmpty()) listOf(-1 to telephony)
            else ids.map { it to telephony.createForSubscriptionId(it) }
            identified.forEach { (id, manager) ->
                managers.add(manager)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val callback = ModernListener { changed(id, it) }
                    manager.registerTelephonyCallback(context.mainExecutor, callback)
                    cleanup += { manager.unregisterTelephonyCallback(callback) }
                } else {
                    val listener = object : PhoneStateListener() {
                        override fun onCallStateChanged(state: Int, phoneNumber: String?) = changed(id, state)
                    }
                    @Suppress("DEPRECATION")
                    manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                    cleanup += {
                        @Suppress("DEPRECATION")
                        manager.listen(listener, PhoneStateListener.LISTEN_NONE)
                    }
                }
            }
            registered = true
            LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(callRelayActive = true)
            true
        } catch (_: SecurityException) {
            // stop undoes any listeners registered before the failure, so a later start can retry
            // from a clean state.
            stop(); false
        } catch (_: Exception) {
            stop(); false
        }
    }

    private fun changed(subscription: Int, state: Int) {
        // Drops callbacks that arrive after stop, such as ones already queued on the main
        // executor.
        if (!registered) return
        // Comparing the tracked id before and after the update tells a session ending apart from a
        // new session starting.
        val before = tracker.current?.id
        val current = tracker.update(subscription, state, SystemClock.elapsedRealtime())
        if (current == null) {
            // call.ended is emitted only if a session existed before this update.
            before?.let { LiveRuntime.emit(JSONObject().put("type", "call.ended").put("id", it)) }
            sessionWallTime = 0L
            return
        }
        if (before != current.id) {
            // This timestamp is the lower bound for which notifications may name the new caller.
            sessionWallTime = System.currentTimeMillis()
            val notifiedCaller = CallNotificationListener.instance
                ?.latestCaller(sessionWallTime)
            if (notifiedCaller != null) current.caller = notifiedCaller
        }
        publish()
    }

    /** A notification update is trustworthy only while one session is unambiguous. */
    fun caller(name: String, postedAt: Long) {
        val current = tracker.current ?: return
        // Rejects notifications posted more than 2 s before the session began: with
        // sessionWallTime 10_000, postedAt 7_999 is ignored and 8_000 is accepted.
        if (current.ambiguous || postedAt < sessionWallTime - 2_000) return
        // Strips control characters and caps the name at 160 characters, falling back to a generic
        // label when nothing visible remains.
        val safe = buildString { name.forEach { if (!it.isISOControl()) append(it) } }
            .take(160).ifBlank { "Phone call" }
        current.caller = safe
        publish()
    }

    private fun callJson(): JSONObject? {
        val call = tracker.current ?: return null
        // All three control flags are false when the permission is missing or the session is
        // ambiguous.
        val controlCall = controlAllowed() && !call.ambiguous
        return JSONObject().put("id", call.id)
            .put("caller", if (call.ambiguous) "Multiple phone calls" else call.caller)
            .put("state", if (call.state == TelephonyManager.CALL_STATE_RINGING) "ringing" else "active")
            .put("direction", when (call.incoming) { true -> "incoming"; false -> "outgoing"; null -> "unknown" })
            .put("elapsedSeconds", tracker.elapsedSeconds(SystemClock.elapsedRealtime()))
            .put("canAnswer", controlCall && call.state == TelephonyManager.CALL_STATE_RINGING)
            .put("canDecline", controlCall && call.state == TelephonyManager.CALL_STATE_RINGING)
            .put("canEnd", controlCall && call.state == TelephonyManager.CALL_STATE_OFFHOOK)
    }

    private fun publish() { callJson()?.put("type", "call.updated")?.let(LiveRuntime::emit) }

    fun resync() {
        CallNotificationListener.instance?.resync()
        val current = tracker.current
        if (current != null && !current.ambiguous) {
            CallNotificationListener.instance
                ?.latestCaller(sessionWallTime, current.incoming == null)
                ?.let { current.caller = it }
        }
        // A snapshot is always emitted, with an empty calls array when no session exists.
        val calls = JSONArray()
        callJson()?.let(calls::put)
        LiveRuntime.emit(JSONObject().put("type", "call.snapshot").put("calls", calls))
    }

    @SuppressLint("MissingPermission")
    fun act(id: String, action: String): Boolean {
        // Besides the local permission, the tracker must accept this id and action for the current
        // session.
        if (!registered || !controlAllowed() || !tracker.permits(id, action)) return false
        val telecom = context.getSystemService(TelecomManager::class.java) ?: return false
        return try {
            // From Android S each watched subscription's state is read; older versions only report
            // the single default call state.
            val states = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) managers.map { it.callStateForSubscription }
                else listOf(@Suppress("DEPRECATION") context.getSystemService(TelephonyManager::class.java).callState)
            // Refuses with zero or several busy lines; for example, one ringing plus one off-hook
            // gives a count of 2.
            if (states.count { it != TelephonyManager.CALL_STATE_IDLE } != 1) return false
            val ringing = states.any { it == TelephonyManager.CALL_STATE_RINGING }
            // Answer reports true once accepted. Decline and end return endCall's result, and end
            // also requires no ringing line and an active telecom call.
            when (action) {
                "call.answer" -> if (ringing) { telecom.acceptRingingCall(); true } else false
                "call.decline" -> ringing && telecom.endCall()
                "call.end" -> !ringing && telecom.isInCall && telecom.endCall()
                else -> false
            }
        } catch (_: SecurityException) { false } catch (_: Exception) { false }
    }

    fun stop() {
        // runCatching lets every unregister run even if an earlier one throws.
        cleanup.forEach { runCatching(it) }
        cleanup.clear(); managers.clear(); registered = false; tracker.clear()
        LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(callRelayActive = false)
    }

    /**
     * Adapts the Android S callback interface to the changed lambda bound to one subscription.
     */
    private class ModernListener(val changed: (Int) -> Unit) : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) = changed(state)
    }
}
