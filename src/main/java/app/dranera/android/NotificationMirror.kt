/*
 * Mirrors notifications from allowlisted apps as JSON events sent through LiveRuntime.emit, and
 * carries dismiss and reply requests back to them by short id. posted and removed follow single
 * changes, while resync clears the remote list and replays the current set as quiet messages.
 * parse filters a StatusBarNotification and flattens it into app, title, text and reply fields.
 * remember keeps keys and sent in step and in insertion order, capped at MAX_ACTIVE, and icons
 * travel once per package as tracked in iconsSent. All of this state lives in the shared object
 * and is reset by resync or clear.
 */
package app.dranera.android

import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.json.JSONObject

object NotificationMirror {
    private const val MAX_ACTIVE = 60
    private const val ICON_SIZE = 48

    /**
     * Short id to system notification key, oldest first; dismiss and reply can only reach ids
     * listed here.
     */
    private val keys = LinkedHashMap<String, String>()
    /**
     * Short id to the signature last emitted, used to skip updates that would render the same.
     */
    private val sent = LinkedHashMap<String, String>()
    /**
     * Packages whose icon has already gone out; emptying it makes the next message of each package
     * carry the icon again.
     */
    private val iconsSent = linkedSetOf<String>()

    // Recently posting packages (LRU, newest last), including apps that are
    // not allowlisted.
    val recentApps = linkedSetOf<String>()

    /**
     * Mirroring needs both the general switch and the notification switch of a freshly built
     * LiveStore.
     */
    fun enabled(context: Context): Boolean {
        val store = LiveStore(context)
        return store.enabled && store.notifications
    }

    private val skippedCategories = setOf(
        Notification.CATEGORY_CALL,
        Notification.CATEGORY_TRANSPORT,
        Notification.CATEGORY_SERVICE,
        Notification.CATEGORY_PROGRESS,
        Notification.CATEGORY_SYSTEM,
        Notification.CATEGORY_STATUS,
        Notification.CATEGORY_NAVIGATION,
        "location_sharing",
        "stopwatch"
    )

    // Moves the package to the newest end, keeping at most 30 entries.
    private fun noteRecent(pkg: String) {
        recentApps.remove(pkg)
        recentApps.add(pkg)
        // After 31 distinct packages, the least recently posting one is dropped.
        while (recentApps.size > 30) recentApps.remove(recentApps.first())
    }

    fun posted(listener: NotificationListenerService, sbn: StatusBarNotification) {
        // Recorded before the enabled and allowlist checks, so the list fills even while mirroring
        // is off; this app's own package is never recorded.
        if (sbn.packageName != listener.packageName) noteRecent(sbn.packageName)
        if (!enabled(listener)) return
        if (sbn.packageName !in LiveStore(listener).allowedApps) return

        val id = id(sbn.key)
        // A null or throwing parse means the notification is now filtered, so removed withdraws
        // any copy mirrored earlier, e.g. one that became ongoing.
        val message = runCatching { parse(listener, sbn) }.getOrNull() ?: run {
            removed(sbn)
            return
        }
        val signature = signature(message)
        // An update whose title, text and reply flag are unchanged is not sent again.
        if (sent[id] == signature) return

        remember(id, sbn.key, signature)
        send(listener, sbn, message.put("id", id), quiet = false)
    }

    // Only the rendered fields; updates that leave them unchanged are not resent.
    private fun signature(message: JSONObject): String =
        "${message.optString("title")}\u0000${message.optString("text")}${message.optBoolean("canReply")}"

    private fun remember(id: String, key: String, signature: String) {
        // Removing first moves a re-posted id to the newest end, because reinserting an existing
        // key into a LinkedHashMap keeps its old position.
        keys.remove(id)
        keys[id] = key
        sent[id] = signature
        // With 60 tracked ids, a 61st evicts the oldest and tells the remote it is gone, though it
        // may still be active on the device.
        while (keys.size > MAX_ACTIVE) {
            val oldest = keys.keys.first()
            keys.remove(oldest)
            sent.remove(oldest)
            LiveRuntime.emit(JSONObject().put("type", "notif.removed").put("id", oldest))
        }
    }

    fun removed(sbn: StatusBarNotification) {
        val id = id(sbn.key)
        // Keys that were never mirrored, or were already evicted, produce no event.
        if (keys.remove(id) != null) {
            sent.remove(id)
            LiveRuntime.emit(JSONObject().put("type", "notif.removed").put("id", id))
        }
    }

    // Clears the remote list and replays the current active set (allowlisted,
    // sent as quiet), limited to the 30 newest.
    fun resync(listener: NotificationListenerService?) {
        // The icon set is cleared as well, so the replay carries each package's icon once more.
        keys.clear(); sent.clear(); iconsSent.clear()
        LiveRuntime.emit(JSONObject().put("type", "notif.clear"))
        if (listener == null || !enabled(listener)) return
        // If the active list cannot be read, the remote is left empty after the clear event.
        val active = runCatching { listener.activeNotifications }.getOrNull() ?: return
        // Oldest first, so remember's order and takeLast both follow post time.
        val ordered = active.sortedBy { it.postTime }
        ordered.forEach { if (it.packageName != listener.packageName) noteRecent(it.packageName) }
        val mirrored = ordered
            .mapNotNull { sbn -> runCatching { parse(listener, sbn) }.getOrNull()?.let { sbn to it } }
        // With 45 mirrorable notifications the 15 oldest are neither sent nor tracked, so dismiss
        // and reply fail for them.
        val keep = mirrored.takeLast(30) // newest; keep the resync frame small
        keep.forEach { (sbn, message) ->
            val id = id(sbn.key)
            remember(id, sbn.key, signature(message))
            send(listener, sbn, message.put("id", id), quiet = true)
        }
    }

    fun dismiss(listener: NotificationListenerService?, id: String): Boolean {
        val key = keys[id] ?: return false
        if (listener == null) return false
        // true only means cancelNotification did not throw.
        return runCatching { listener.cancelNotification(key); true }.getOrDefault(false)
    }

    // Replies through the free-form RemoteInput action of the still active
    // notification.
    fun reply(listener: NotificationListenerService?, id: String, text: String): Boolean {
        val key = keys[id] ?: return false
        if (listener == null) return false
        // Only the key is stored, so the live notification is looked up again; if it is gone the
        // reply fails.
        val sbn = runCatching { listener.activeNotifications.firstOrNull { it.key == key } }
            .getOrNull() ?: return false
        val action = replyAction(sbn.notification) ?: return false
        val inputs = action.remoteInputs ?: return false
        return try {
            val results = Bundle()
            // Only free-form inputs receive the text, cut to 1000 characters.
            inputs.forEach { input ->
                if (input.allowFreeFormInput) results.putCharSequence(input.resultKey, text.take(1000))
            }
            val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            RemoteInput.addResultsToIntent(inputs, intent, results)
            // The fill-in intent carrying the results is merged into the app's own pending intent.
            action.actionIntent.send(listener, 0, intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Resets tracking without emitting anything to the remote.
     */
    fun clear() {
        keys.clear()
        sent.clear()
        iconsSent.clear()
    }

    private fun send(listener: NotificationListenerService, sbn: StatusBarNotification, message: JSONObject, quiet: Boolean) {
        message.put("type", "notif.posted")
        // Marks replayed items so the remote can tell them from fresh posts.
        if (quiet) message.put("quiet", true)
        // The icon goes once per package; it is dropped again when the message
        // exceeds 14000 bytes.
        if (sbn.packageName !in iconsSent) {
            icon(listener, sbn)?.let { message.put("icon", it); iconsSent += sbn.packageName }
        }
        // Measured on the serialized JSON in bytes after the icon is added; the package is
        // unmarked so a later message retries, and a message still too large without the icon is
        // emitted anyway.
        if (message.toString().toByteArray().size > 14_000) {
            message.remove("icon")
            iconsSent -= sbn.packageName
        }
        LiveRuntime.emit(message)
    }

    private fun parse(listener: NotificationListenerService, sbn: StatusBarNotification): JSONObject? {
        val notif = sbn.notification
        // The allowlist is checked here too because resync calls parse without going through
        // posted.
        if (sbn.packageName == listener.packageName) return null
        if (sbn.packageName !in LiveStore(listener).allowedApps) return null
        // Ongoing, foreground service and group summary notifications are never mirrored.
        if (sbn.isOngoing ||
            (notif.flags and (Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_GROUP_SUMMARY)) != 0
        ) return null
        if (notif.category in skippedCategories) return null

        // Media and call templates are skipped regardless of category.
        val template = notif.extras.getString(Notification.EXTRA_TEMPLATE) ?: ""
        // Matches the template class name by suffix, e.g. one ending in "$MediaStyle".
        if (template.endsWith("MediaStyle") || template.endsWith("CallStyle")) return null

        // Priority filter: notifications ranked below default importance are not pushed.
        val ranking = NotificationListenerService.Ranking()
        // When the ranking has no entry for the key, the importance filter is not applied.
        val ranked = listener.currentRanking?.getRanking(sbn.key, ranking) == true
        if (ranked && ranking.importance < NotificationManager.IMPORTANCE_DEFAULT) return null

        val extras = notif.extras
        var title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // Expanded text wins over the short text.
        var text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: ""

        // MessagingStyle: use the newest entry of EXTRA_MESSAGES (last). Group
        // chats get the conversation title and "Sender: text".
        val messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        var lead = "" // prefix that keeps sender attribution in group threads.
        if (!messages.isNullOrEmpty()) {
            val last = messages.last() as? Bundle
            last?.getCharSequence("text")?.toString()?.takeIf { it.isNotBlank() }?.let { text = it }
            // The Person name is preferred over the plain sender text.
            val sender = (last?.getParcelable<Person>("sender_person")?.name?.toString())
                ?: last?.getCharSequence("sender")?.toString()
            val chat = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
            // With conversation "Team" and sender "B", title becomes "Team" and text "B: ..."; if
            // the two match or no conversation title exists, the sender alone is the title.
            if (!chat.isNullOrBlank() && !sender.isNullOrBlank() && chat != sender) {
                title = chat
                lead = "$sender: "
            } else if (!sender.isNullOrBlank()) title = sender
        }

        // Secret notifications without a title are skipped.
        if (notif.visibility == Notification.VISIBILITY_SECRET && title.isBlank()) return null

        // Control characters are stripped from the title only; the 600 limit includes the sender
        // prefix.
        title = title.filterNot { it.isISOControl() }.take(120)
        text = (lead + text).take(600)
        if (title.isBlank() && text.isBlank()) return null

        val out = JSONObject()
            .put("app", sbn.packageName)
            .put("appName", appName(listener, sbn).take(60))
            .put("title", title)
            .put("text", text)
            .put("time", sbn.postTime.toDouble())
        // Reply is advertised only when a reply action exists to deliver it through.
        return out.put("canReply", replyAction(notif) != null)
    }

    // A reply action has a RemoteInput with free-form input and the REPLY or
    // NONE semantic action.
    private fun replyAction(notif: Notification): Notification.Action? =
        notif.actions?.firstOrNull { action ->
            action.remoteInputs?.any { it.allowFreeFormInput } == true &&
                (action.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY ||
                    action.semanticAction == Notification.Action.SEMANTIC_ACTION_NONE)
        }

    private fun appName(listener: NotificationListenerService, sbn: StatusBarNotification): String {
        // Uses the application info carried in the extras when present, and falls back to the
        // package name when no label can be read.
        val appInfo = sbn.notification.extras.getParcelable<ApplicationInfo>("android.appInfo")
            ?: runCatching { listener.packageManager.getApplicationInfo(sbn.packageName, 0) }.getOrNull()
        return appInfo?.let { runCatching { listener.packageManager.getApplicationLabel(it).toString() }.getOrNull() } ?: sbn.packageName
    }

    // App icon as a base64 PNG of ICON_SIZE pixels; null when the PNG exceeds
    // 7000 bytes.
    private fun icon(listener: NotificationListenerService, sbn: StatusBarNotification): String? = runCatching {
        // The bare return leaves icon with null, skipping drawing when no application info is
        // found.
        val appInfo = sbn.notification.extras.getParcelable<ApplicationInfo>("android.appInfo")
            ?: runCatching { listener.packageManager.getApplicationInfo(sbn.packageName, 0) }.getOrNull()
            ?: return null
        val drawable = listener.packageManager.getApplicationIcon(appInfo)
        val bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888)
        // Any icon is scaled into a 48 by 48 bitmap before compression.
        drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
        drawable.draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        val bytes = out.toByteArray()
        bitmap.recycle()
        // A PNG of 7000 bytes becomes about 9336 base64 characters, below the 14000 byte message
        // limit.
        if (bytes.size > 7_000) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
    }.getOrNull()

    /**
     * The first 8 bytes of SHA-256 give 16 hex characters, and the same key always yields the same
     * id, so updates, removal and requests from the remote meet the same entry.
     */
    private fun id(key: String): String = MessageDigest.getInstance("SHA-256")
        .digest(key.toByteArray())
        .take(8)
        .joinToString("") { "%02x".format(it) }
}
