package app.dranera.android

import android.telephony.TelephonyManager
import java.util.UUID

class CallSessionTracker(private val makeId: () -> String = { UUID.randomUUID().toString() }) {
    data class Session(
        val id: String,
        val incoming: Boolean?,
        var state: Int,
        val observedAt: Long,
        var activeAt: Long? = null,
        var caller: String = "Phone call",
        var ambiguous: Boolean = false,
    )

    var current: Session? = null
        private set
    private val subscriptions = linkedMapOf<Int, Int>()

    fun update(subscription: Int, state: Int, now: Long): Session? {
        require(state in TelephonyManager.CALL_STATE_IDLE..TelephonyManager.CALL_STATE_OFFHOOK)
        val previous = subscriptions.put(subscription, state)
        // Ringing on any subscription outranks off-hook, which outranks idle.
        val aggregate = when {
            subscriptions.values.any { it == TelephonyManager.CALL_STATE_RINGING } ->
                TelephonyManager.CALL_STATE_RINGING
            subscriptions.values.any { it == TelephonyManager.CALL_STATE_OFFHOOK } ->
                TelephonyManager.CALL_STATE_OFFHOOK
            else -> TelephonyManager.CALL_STATE_IDLE
        }
        // All idle ends the session, so the next activity gets a new id.
        if (aggregate == TelephonyManager.CALL_STATE_IDLE) {
            current = null
            return null
        }
        val session = current ?: Session(
            id = makeId(),
            incoming = when {
                aggregate == TelephonyManager.CALL_STATE_RINGING -> true
                previous == TelephonyManager.CALL_STATE_IDLE -> false
                else -> null
            },
            state = aggregate,
            observedAt = now,
        ).also { current = it }
        // Reads state before it is overwritten below: a ring during off-hook, or two busy
        // subscriptions, marks the session ambiguous until it ends.
        if (subscriptions.values.count { it != TelephonyManager.CALL_STATE_IDLE } > 1 ||
            session.state == TelephonyManager.CALL_STATE_OFFHOOK &&
                aggregate == TelephonyManager.CALL_STATE_RINGING) session.ambiguous = true
        session.state = aggregate
        if (aggregate == TelephonyManager.CALL_STATE_OFFHOOK && session.activeAt == null)
            session.activeAt = now
        return session
    }

    // activeAt 10_000 and now 12_500 give 2; an earlier now gives 0.
    fun elapsedSeconds(now: Long): Long =
        current?.activeAt?.let { ((now - it) / 1_000).coerceAtLeast(0) } ?: 0L

    fun permits(id: String, action: String) = current?.let { call ->
        call.id == id && !call.ambiguous && when (action) {
            "call.answer", "call.decline" -> call.state == TelephonyManager.CALL_STATE_RINGING
            "call.end" -> call.state == TelephonyManager.CALL_STATE_OFFHOOK
            else -> false
        }
    } ?: false

    fun clear() { subscriptions.clear(); current = null }
}
