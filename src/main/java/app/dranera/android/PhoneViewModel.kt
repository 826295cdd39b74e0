/*
 * Backs the phone screen, and pairs it with a Mac for two features: file transfer through
 * BridgeClient and a call relay run by MacConnectionService. File pairing lives in PairingStore
 * and is published through the private PhoneState flow. Call pairing lives in LiveStore and is
 * published through the shared LiveRuntime flow. Network work goes through operate, which lets
 * only one action run at a time and turns each kind of failure into a message for the user.
 */
package app.dranera.android

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PhoneViewModel(application: Application) : AndroidViewModel(application) {
    private val store = PairingStore(application)
    /**
     * Read once at construction, then changed only by pair, forget and the expired-pairing path;
     * null means every client() call fails.
     */
    private var pairing = store.load()
    private val mutableState = MutableStateFlow(PhoneState(paired = pairing != null))
    val state: StateFlow<PhoneState> = mutableState.asStateFlow()
    private val resolver = application.contentResolver
    private val liveStore = LiveStore(application)

    init {
        // Brings the shared paired flag in line with what LiveStore holds, since LiveRuntime
        // outlives this view model.
        LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(paired = liveStore.load() != null)
        if (LiveRuntime.service == null) RelayRestarter.restartIfEnabled(application)
        if (pairing != null) refresh()
    }

    fun scanned(raw: String) {
        // A code without the "dranera:" prefix is treated as a file-bridge pairing.
        if (!raw.trim().startsWith("dranera:")) return pair(raw)
        try {
            val parsed = LivePairing.parse(raw)
            // The running relay is turned off and stopped before the new pairing is saved, so the
            // user must start calls again.
            liveStore.setEnabled(false)
            MacConnectionService.stop(getApplication())
            liveStore.save(parsed)
            LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(paired = true, enabled = false, message = "Mac paired. Enable notification access, then start call relay.")
        } catch (_: Exception) {
            LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(message = "Invalid code. Scan the current QR code on your Mac.")
        }
    }

    fun startCalls() {
        if (liveStore.load() == null) return
        // The enabled flag is set before the start attempt and is set back to false if the start
        // throws.
        liveStore.setEnabled(true)
        try {
            MacConnectionService.start(getApplication())
        } catch (_: Exception) {
            liveStore.setEnabled(false)
            LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(enabled = false, message = "Couldn't start call relay. Keep DraneRa open and try again.")
        }
    }

    fun stopCalls() {
        liveStore.setEnabled(false)
        MacConnectionService.stop(getApplication())
        LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(enabled = false, message = "Call relay stopped.")
    }

    fun forgetCalls() {
        // Stopping comes first so the relay is no longer running when its pairing is cleared.
        stopCalls()
        liveStore.clear()
        LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(paired = false, message = "Scan your Mac's QR code to pair again.")
    }

    fun pair(raw: String) = operate {
        mutableState.update { it.copy(message = "Connecting to your Mac…") }
        val phonePairing = PhonePairing.parse(raw)
        // register runs against the scanned file address, and hello then checks the result; if
        // either throws, nothing is stored.
        val saved = BridgeClient(phonePairing.files).register()
        val client = BridgeClient(saved)
        val name = client.hello()
        store.save(saved)
        pairing = saved
        // A new file pairing always stops any relay and replaces or clears the call pairing.
        stopCalls()
        if (phonePairing.live != null) {
            liveStore.save(phonePairing.live)
            LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(paired = true, message = "Mac paired. Enable notification access, then start call relay.")
        } else {
            liveStore.clear()
            LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(paired = false, message = "Update DraneRa on your Mac and scan its QR code to enable calls.")
        }
        mutableState.update { it.copy(paired = true, macName = name, message = "Connected to $name", offers = emptyList()) }
        // Offers load last, so a failure here still leaves the phone paired, with an empty offer
        // list and an error message.
        val offers = client.offers()
        mutableState.update { it.copy(offers = offers) }
    }

    fun forget() {
        // Ignored while an operation runs, so a pairing in use by a running operation is not
        // cleared underneath it.
        if (state.value.busy) return
        pairing = null
        store.clear()
        forgetCalls()
        // Every field returns to its default except a shared file still waiting to be sent.
        mutableState.update { PhoneState(sharedFile = it.sharedFile) }
    }

    fun refresh() = operate { val client = client(); val name = client.hello(); val offers = client.offers(); mutableState.update { it.copy(macName = name, message = "Connected to $name", offers = offers) } }

    fun receiveShare(uri: Uri) {
        // Shares with any other scheme are dropped without a message.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
        mutableState.update { it.copy(sharedFile = uri, message = "A shared file is ready. Tap Send shared file to confirm.") }
    }

    fun send(uri: Uri) = operate {
        client().upload(resolver, uri) { message -> mutableState.update { it.copy(message = message) } }
        // Runs only after the upload returns, so after a failure the file stays queued for a
        // retry.
        mutableState.update { it.copy(sharedFile = null) }
    }

    fun download(offer: Offer, destination: Uri) = operate {
        client().download(resolver, offer, destination) { message -> mutableState.update { it.copy(message = message) } }
    }

    private fun client(): BridgeClient = BridgeClient(pairing ?: throw IllegalArgumentException("Pair with your Mac first."))

    private fun operate(block: suspend () -> Unit) {
        // The busy check and set run before launch, so a second tap during an upload returns at
        // once.
        if (state.value.busy) return
        mutableState.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                block()
            } catch (ex: CancellationException) {
                // Cancellation is rethrown so the coroutine stops without the error messages below
                // being shown.
                throw ex
            } catch (_: PairingExpired) {
                store.clear()
                pairing = null
                mutableState.update { it.copy(paired = false, macName = null, message = "Pairing was reset on your Mac. Scan its QR code again.", offers = emptyList()) }
            } catch (_: IOException) {
                mutableState.update { it.copy(message = "Can't reach your Mac. Check that it's awake, on the same Wi-Fi, and its Phone bridge is on.") }
            } catch (ex: IllegalArgumentException) {
                // Covers client() with no pairing, so the user sees "Pair with your Mac first."
                mutableState.update { it.copy(message = ex.message ?: "Couldn't complete this action.") }
            } catch (_: Exception) {
                mutableState.update { it.copy(message = "Couldn't complete this action. Try pairing again.") }
            } finally {
                // Runs on success and on every failure, so busy never stays stuck at true.
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

}
