/*
 * Holds the relay state that the screen observes and the one running service that events go
 * through; the service registers itself in onCreate and clears itself in onDestroy.
 */
package app.dranera.android

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** The live relay's state for the screen, and the route of its events to the connected Mac. */
object LiveRuntime {
    data class State(
        /** The notification listener is connected (notification access is on). */
        val active: Boolean = false,
        val paired: Boolean = false,
        val enabled: Boolean = false,
        val message: String = "",
        val callRelayActive: Boolean = false,
    )

    val mutable = MutableStateFlow(State())

    /**
     * Written from the service's lifecycle and read by emit callers without a lock.
     */
    @Volatile
    var service: MacConnectionService? = null

    /** Sends one event to the Mac; dropped while no connection is up, since each connect resyncs. */
    fun emit(message: JSONObject) {
        service?.send(message)
    }
}
