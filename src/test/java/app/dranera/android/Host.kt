/*
 * Plays the Android system's part for Robolectric: it starts and destroys the services the app
 * requests, connects the notification listener, answers document pickers and delivers call states
 * and other apps' notifications. Work waits on Robolectric's paused main looper, so settle idles
 * it, handles the requests made meanwhile and idles again. waitUntil repeats settle while
 * background threads finish. Files are exposed through the nested Documents provider, whose URIs
 * carry an absolute path. The Calls shadow turns answer and end requests into call-state changes.
 */
package app.dranera.android

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf
import android.media.RingtoneManager
import android.telecom.TelecomManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * The host's part of running the app under Robolectric, for the launcher and the tests: what
 * Android itself would do. It serves files through a documents provider of its own, answers the
 * file pickers, starts and stops the services that the app asks for, binds the notification
 * listener when its settings are opened, and delivers phone calls and other apps' notifications.
 */
class Host {
    /**
     * Robolectric's application for the running test, which is shared by everything Host creates.
     */
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Keyed by service class name, so a second start of a running service is ignored and a stop
     * destroys the right controller.
     */
    private val services = mutableMapOf<String, ServiceController<*>>()
    /**
     * Set on the first connectListener and reused afterwards, so there is at most one listener per
     * Host.
     */
    var listener: CallNotificationListener? = null
        private set
    /**
     * Notifications delivered through notify, kept so that settle can see which ones the listener
     * later cancelled.
     */
    private val posted = mutableListOf<StatusBarNotification>()

    init {
        // Registers Documents under AUTHORITY, so content resolver calls on uri(file) reach it.
        Robolectric.setupContentProvider(Documents::class.java, AUTHORITY)
        // The user allows the relay's runtime permissions, and the device has an alarm sound.
        shadowOf(app).grantPermissions(*permissions)
        // Gives ShadowMediaPlayer a known default alarm source with a 600,000 ms duration and no
        // preparation delay, so playing it can succeed.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(600_000, 0),
        )
    }

    /**
     * Uri.encode also escapes the slashes, so the whole path is one segment that Documents.file
     * decodes back; /tmp/a.txt becomes %2Ftmp%2Fa.txt.
     */
    fun uri(file: File): Uri = Uri.parse("content://$AUTHORITY/${Uri.encode(file.absolutePath)}")

    /** Runs the main looper and does what the app asked of the system meanwhile. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Stops are handled before starts, so a stop followed by a start within one settle ends
        // with a freshly created service.
        generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            // Mirrors the system by calling create and then onStartCommand, and builds a
            // controller only for the first start of a class.
            if (name !in services) services[name] = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service::class.java), intent).create().startCommand(0, 1)
        }
        // A notification that the listener cancelled is gone, and the listener is told.
        listener?.let { l -> posted.filter { p -> l.activeNotifications.none { it.key == p.key } }.forEach { posted -= it; l.onNotificationRemoved(it) } }
        // Every started activity is consumed, but only opening notification-access settings has an
        // effect: it connects the listener.
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS }.forEach { connectListener() }
        // The second idle runs what the new services or the listener posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the looper until done or the time is up, as background work finishes; true when done. */
    fun waitUntil(millis: Long = 90_000, done: () -> Boolean): Boolean {
        // Uses wall-clock time, because the app's background threads run in real time.
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() >= end) return false
            // Checks every 50 ms, so the 90 s default allows about 1,800 rounds of settle.
            Thread.sleep(50)
            settle()
        }
        return true
    }

    /** Ends the services, as when the app's process goes. */
    fun stopAll() {
        // Each controller's destroy calls onDestroy, as the system would when the process ends.
        services.values.forEach { it.destroy() }
        services.clear()
        // The listener is destroyed, but the field keeps it, so later calls reuse that same
        // instance.
        listener?.onDestroy()
    }

    /** Notification access granted: the system binds the listener. */
    fun connectListener(): CallNotificationListener = listener ?: Robolectric.buildService(CallNotificationListener::class.java).create().get().also {
        listener = it
        it.onListenerConnected()
    }

    /** Answers the pending file picker (OpenDocument or CreateDocument) with the given file. */
    fun pick(activity: Activity, file: File) {
        // Throws if the activity has not started a picker for a result.
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("No file picker is open.")
        // Both OpenDocument and CreateDocument read the chosen URI from the result intent's data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri(file)))
    }

    /** Another app posts a notification; the system hands it to the listener. */
    fun notify(pkg: String, title: String, text: String, category: String? = null, actions: List<Notification.Action> = emptyList()): StatusBarNotification {
        // Installs the posting package, so package manager lookups for it succeed.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = pkg
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; name = pkg }
        })
        val notification = Notification.Builder(app, "other").setSmallIcon(R.drawable.ic_dranera)
            .setContentTitle(title).setContentText(text).setCategory(category).setActions(*actions.toTypedArray()).build()
            .apply { extras.remove("android.appInfo") } // the builder names this app; the poster is another
        // The id is the text's hashCode, so two notifications from one package with the same text
        // share a key.
        val sbn = StatusBarNotification(pkg, pkg, text.hashCode(), null, 0, 0, 0, notification, android.os.Process.myUserHandle(), System.currentTimeMillis())
        val listener = connectListener()
        // Added to the active list before onNotificationPosted, so the listener finds it there,
        // and settle later notices if it disappears.
        shadowOf(listener).addActiveNotification(sbn)
        posted += sbn
        listener.onNotificationPosted(sbn)
        return sbn
    }

    /** A chat app's Reply button: the text typed into it goes to onReply. */
    fun replyAction(onReply: (String) -> Unit): Notification.Action {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onReply(RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply").toString())
        }, IntentFilter("reply"), Context.RECEIVER_EXPORTED)
        // FLAG_MUTABLE is required so the RemoteInput results can be filled into the intent when
        // the reply is sent.
        return Notification.Action.Builder(null, "Reply", PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE))
            .addRemoteInput(RemoteInput.Builder("reply").build()).build()
    }

    /** The phone rings, is answered or hangs up. */
    fun call(state: Int) {
        // The shadow reports the new state to registered telephony listeners, and settle then runs
        // the main-thread work that follows.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        settle()
    }

    /** The user taps a button of a notification that the app posted. */
    fun tapNotificationAction(title: String) {
        val manager = app.getSystemService(android.app.NotificationManager::class.java)
        // Searches the actions of all the app's posted notifications and fires the first one with
        // that title; it throws if none matches.
        shadowOf(manager).allNotifications.flatMap { it.actions.orEmpty().toList() }.first { it.title == title }.actionIntent.send()
        settle()
    }

    /** The device's telephony: answering takes the call off-hook and ending it goes idle. */
    @Implements(TelecomManager::class)
    class Calls : ShadowTelecomManager() {
        @Implementation
        override fun acceptRingingCall() = changeCall(true, TelephonyManager.CALL_STATE_OFFHOOK)

        @Implementation
        override fun endCall(): Boolean {
            // Ending clears the in-call flag and moves to idle, and always reports success.
            changeCall(false, TelephonyManager.CALL_STATE_IDLE)
            return true
        }

        private fun changeCall(inCall: Boolean, state: Int) {
            setIsInCall(inCall)
            // A nested class has no Host instance, so it fetches the application itself.
            val app: Application = ApplicationProvider.getApplicationContext()
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        }
    }

    /**
     * Serves any file by the absolute path carried in its URI, and reports its name and size
     * through OpenableColumns, as a document picker's provider would.
     */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        private fun file(uri: Uri) = File(Uri.decode(uri.lastPathSegment!!))
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        /**
         * parseMode converts mode strings such as r, w or rwt into the open flags.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        override fun getType(uri: Uri) = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        /**
         * Reports one row deleted when the file was removed and zero otherwise.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        const val AUTHORITY = "app.dranera.host.documents"
        /**
         * The same permissions the screen requests on API 33 and later, granted in init before any
         * test runs.
         */
        val permissions = arrayOf("android.permission.READ_PHONE_STATE", "android.permission.ANSWER_PHONE_CALLS", "android.permission.POST_NOTIFICATIONS")
    }
}
