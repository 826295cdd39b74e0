/*
 * Runs the relay as a foreground service. onCreate starts the call relay and a background thread
 * that connects to the stored pairing, queues the hello line, posts a full resync to the main
 * thread and turns each incoming JSON line into a command. All writes pass through one
 * single-threaded executor, while commands and state updates are posted to the main looper. The
 * loop retries until the service is destroyed, the relay is disabled or the pairing is gone, then
 * stops the service.
 */
package app.dranera.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.IOException
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The live relay: a foreground service that keeps one line-based JSON connection to the paired
 * Mac, sends it the call, notification, battery and ring events, and carries out its commands.
 * It reconnects while the relay is enabled.
 */
class MacConnectionService : Service() {
    /**
     * Created in onCreate and replaced only from inside the class; reading it before onCreate
     * throws.
     */
    lateinit var callRelay: PhoneCallRelay
        private set
    private lateinit var statusReporter: PhoneStatusReporter
    private val main = Handler(Looper.getMainLooper())
    // One writer thread keeps the hello line first and the events in order.
    private val writer = Executors.newSingleThreadExecutor()
    /**
     * Cleared first in onDestroy; the loop, resync and state all check it, so nothing acts after
     * teardown.
     */
    @Volatile private var running = true
    /**
     * Kept so onDestroy can close the socket from the main thread, which ends the blocking read in
     * connectLoop with an IOException.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Null while disconnected; a queued write then does nothing, so events are dropped rather than
     * buffered.
     */
    @Volatile private var output: Writer? = null
    private lateinit var thread: Thread

    override fun onCreate() {
        super.onCreate()
        callRelay = PhoneCallRelay(this)
        statusReporter = PhoneStatusReporter(this)
        LiveRuntime.service = this
        val manager = getSystemService(NotificationManager::class.java)
        // The channel must exist before startForeground posts its notification on it.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Call relay", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_dranera)
                .setContentTitle("DraneRa call relay")
                .setContentText("Relaying calls and notifications to your Mac")
                .setOngoing(true)
                .build(),
        )
        callRelay.start()
        state("Connecting to your Mac…")
        thread = Thread(::connectLoop, "mac-connection").apply { start() }
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed, and
     * onCreate then connects again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        // Closing the socket ends a blocked read, and the interrupt ends the retry sleep, so the
        // thread leaves either way.
        runCatching { socket?.close() }
        thread.interrupt()
        // shutdownNow also drops writes still queued.
        writer.shutdownNow()
        main.removeCallbacksAndMessages(null)
        callRelay.stop()
        statusReporter.stop()
        // Clears the registration only if it still points here, so it does not unregister a newer
        // instance.
        if (LiveRuntime.service === this) LiveRuntime.service = null
        super.onDestroy()
    }

    fun send(message: JSONObject) {
        val line = message.toString() + "\n"
        // The outer runCatching swallows the rejection after the executor shuts down, and the
        // inner one swallows a failed write; output is read when the task runs, not when it is
        // queued.
        runCatching { writer.execute { output?.let { runCatching { it.write(line); it.flush() } } } }
    }

    private fun connectLoop() {
        // A fresh LiveStore on each pass re-reads preferences, so turning the relay off or
        // clearing the pairing ends the loop at the next retry.
        while (running && LiveStore(this).enabled) {
            val pairing = LiveStore(this).load() ?: break
            try {
                // use closes the socket when the read ends, whether the Mac closed the stream or
                // an IOException was thrown; connect waits at most 10 seconds.
                Socket().use { connection ->
                    connection.connect(InetSocketAddress(pairing.host, pairing.port), 10_000)
                    socket = connection
                    output = connection.getOutputStream().bufferedWriter()
                    // The hello carries the token and the device model, and it is queued before
                    // resync is posted, so resync's events follow it on the writer.
                    send(JSONObject().put("type", "hello").put("token", pairing.token).put("device", Build.MODEL))
                    main.post(::resync)
                    // Blocks until the Mac closes the stream; lines that are not JSON are skipped,
                    // and commands run on the main thread in arrival order.
                    connection.getInputStream().bufferedReader().forEachLine { line ->
                        val command = runCatching { JSONObject(line) }.getOrNull()
                        if (command != null) main.post { command(command) }
                    }
                }
            } catch (_: IOException) {
            }
            // Cleared after every attempt, so send drops events until the next connect.
            output = null
            socket = null
            if (!running) break
            // An unreachable host costs up to 10 s of connect timeout plus the 3 s sleep, so there
            // is one try about every 13 s.
            state("Can't reach your Mac. Retrying…")
            try {
                Thread.sleep(RETRY_MILLIS)
            } catch (_: InterruptedException) {
                break
            }
        }
        // Reached when the relay is disabled, the pairing is gone or the sleep is interrupted; the
        // service stops itself unless onDestroy already ran.
        main.post { if (running) stopSelf() }
    }

    /** Each connect sends the whole current state, since events sent while offline were dropped. */
    private fun resync() {
        // This post can run after onDestroy, and the check skips it then.
        if (!running) return
        LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(enabled = true, message = "Connected to your Mac.")
        callRelay.resync()
        NotificationMirror.resync(CallNotificationListener.instance)
        statusReporter.start()
        LiveRuntime.emit(PhoneRinger.stateMessage())
    }

    private fun command(command: JSONObject) {
        // optString gives an empty string for a missing id or type, and unknown types fall through
        // the when and are ignored.
        val id = command.optString("id")
        when (val type = command.optString("type")) {
            "call.answer", "call.decline", "call.end" -> callRelay.act(id, type)
            "notif.dismiss" -> NotificationMirror.dismiss(CallNotificationListener.instance, id)
            "notif.reply" -> NotificationMirror.reply(CallNotificationListener.instance, id, command.optString("text"))
            "ring.start" -> PhoneRinger.start(this)
            "ring.stop" -> PhoneRinger.stop(this)
        }
    }

    private fun state(message: String) {
        // Posting keeps every flow update on the main thread, and the update is dropped once the
        // service is shutting down.
        main.post { if (running) LiveRuntime.mutable.value = LiveRuntime.mutable.value.copy(enabled = true, message = message) }
    }

    companion object {
        private const val CHANNEL = "call_relay"
        private const val NOTIFICATION_ID = 210
        private const val RETRY_MILLIS = 3_000L

        /**
         * startForegroundService requires the service to call startForeground soon after, which
         * onCreate does.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, MacConnectionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MacConnectionService::class.java))
        }
    }
}
