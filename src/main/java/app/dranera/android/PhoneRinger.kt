/*
 * One process-wide object holds the ring state in plain fields that start, stop and the timeout
 * runnable share, all scheduled through a single main-looper handler. start records the context,
 * saves the alarm volume, starts the player, vibrates, shows the notification, arms the timeout
 * and then emits a state message. A second start while ringing only re-arms the timeout. stop
 * undoes each step even when nothing is ringing, and emits only if a ring was active.
 */
package app.dranera.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import org.json.JSONObject

// PhoneRinger is the Android "Find my phone" ringer. When the Mac rings the
// phone, it plays the alarm sound, falling back to the ringtone sound, at
// full alarm volume and looped, together with a repeating vibration pattern
// and a high-importance notification carrying a Stop action. Everything
// stops, and the alarm volume is restored, when stop is called, or
// automatically after a 60 s ceiling.
object PhoneRinger {

    private const val CHANNEL = "find_phone"
    private const val NOTIFICATION_ID = 211
    /**
     * Each start call, including a re-ring, restarts the countdown at a full 60 000 ms from that
     * call.
     */
    private const val MAX_MILLIS = 60_000L

    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    private var hasSound = false
    private var player: MediaPlayer? = null
    private var savedVolume: Int? = null
    /**
     * Kept so the timeout runnable, which gets no context of its own, can call stop; it is set on
     * every start and never cleared.
     */
    private var appContext: Context? = null

    /** True while a ring is playing. */
    fun isRinging(): Boolean = active

    /**
     * "sound" is true only if a player actually started, so "on" can be true while "sound" is
     * false.
     */
    fun stateMessage(): JSONObject = JSONObject()
        .put("type", "phone.ringState")
        .put("on", active)
        .put("sound", hasSound)

    fun start(context: Context) {
        appContext = context.applicationContext
        if (active) {
            // Re-ring: extend the safety timeout.
            handler.removeCallbacks(timeout)
            handler.postDelayed(timeout, MAX_MILLIS)
            return
        }
        active = true
        val appContext = context.applicationContext

        val audio = appContext.getSystemService(AudioManager::class.java)
        // Saved only on a fresh ring, so a re-ring cannot overwrite it with the already raised
        // maximum.
        savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        // A failure to raise the volume is ignored and the ring goes on at the current level.
        runCatching {
            audio.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
        }

        // If neither default URI exists, the error() call below throws inside the try, and the
        // ring goes on without sound.
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val candidate = MediaPlayer()
        player = try {
            candidate.apply {
                // Alarm usage, so the sound plays on the alarm stream raised above.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(appContext, sound ?: error("No alarm or ringtone sound"))
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Any failing setup step releases the half-built player; player then becomes null, so
            // hasSound is false.
            runCatching { candidate.release() }
            null
        }
        hasSound = player != null

        // The waveform is 0 ms delay, 700 ms on and 400 ms off; repeat index 0 loops it until stop
        // cancels the vibrator.
        vibrator(appContext)?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 700, 400), 0),
        )

        showNotification(appContext)
        handler.postDelayed(timeout, MAX_MILLIS)
        LiveRuntime.emit(stateMessage())
    }

    fun stop(context: Context) {
        val appContext = context.applicationContext
        // Removed first so a pending timeout cannot call stop again after a manual stop.
        handler.removeCallbacks(timeout)
        // Captured before clearing so a stop while idle, such as a repeated tap on Stop, emits no
        // duplicate state message.
        val wasActive = active
        active = false
        hasSound = false
        player?.let {
            runCatching {
                it.stop()
                it.release()
            }
        }
        player = null
        vibrator(appContext)?.cancel()
        // Restored only when a value was saved; clearing it afterwards means a second stop
        // restores nothing.
        savedVolume?.let {
            runCatching {
                appContext.getSystemService(AudioManager::class.java)
                    .setStreamVolume(AudioManager.STREAM_ALARM, it, 0)
            }
        }
        savedVolume = null
        appContext.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        if (wasActive) LiveRuntime.emit(stateMessage())
    }

    /**
     * Does nothing if start never stored a context.
     */
    private val timeout = Runnable { appContext?.let { stop(it) } }

    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the vibrator comes from VibratorManager; older releases use the
            // deprecated Vibrator service.
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    private fun showNotification(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL,
            "Find my phone",
            NotificationManager.IMPORTANCE_HIGH,
        )
        // Sound and vibration are played directly, so the channel adds none
        // of its own.
        channel.setSound(null, null)
        channel.enableVibration(false)
        manager.createNotificationChannel(channel)

        // The same intent serves the tap, the dismissal and the Stop action, so each of them
        // broadcasts to StopRingingReceiver.
        val stopIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, StopRingingReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_dranera)
            .setContentTitle("Your Mac is ringing this phone")
            .setContentText("Tap to stop")
            .setContentIntent(stopIntent)
            .setDeleteIntent(stopIntent)
            .setCategory(Notification.CATEGORY_ALARM)
            .addAction(Notification.Action.Builder(null, "Stop", stopIntent).build())
            .setOngoing(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
