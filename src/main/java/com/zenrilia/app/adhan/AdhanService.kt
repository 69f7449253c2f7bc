/*
 * Plays one alarm's recording as a foreground media service and reports its progress to other
 * code. onStartCommand routes play and volume intents, and sends every other action, including a
 * null intent, to finish. play releases any earlier playback, then sets up a media session, an
 * ongoing notification, transient audio focus and an asynchronously prepared MediaPlayer.
 * Completion, player errors, focus loss, session stop or pause, and a ten-minute timer all end in
 * finish. The companion holds the shared current, player and listeners state, and listener calls
 * are always posted to the main looper.
 */
package com.zenrilia.app.adhan

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.zenrilia.app.R
import com.zenrilia.app.audio.PlaybackService
import java.io.File

/** Plays an alarm's adhan recording as a foreground media service. */
class AdhanService : Service() {

    /**
     * Holds the playing alarm. durationMs stays 0 until the player is prepared, and volume runs
     * from 0 to 100 and can change while it plays.
     */
    data class Now(val alarm: Alarm, val startedAt: Long,
                   var durationMs: Int = 0, var volume: Int)

    override fun onBind(intent: Intent?): IBinder? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so release can abandon focus with the same request object it was granted with.
     */
    private var focus: AudioFocusRequest? = null
    // Below Android 8 focus is abandoned with the listener that requested it.
    private var legacyFocus: AudioManager.OnAudioFocusChangeListener? = null
    private var session: MediaSession? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_VOLUME -> {
                // A missing extra gives 80, and out-of-range values are clamped, so 150 becomes
                // 100 and -5 becomes 0. The player then gets 80 / 100f = 0.8 on both channels.
                val v = intent.getIntExtra("volume", 80).coerceIn(0, 100)
                current?.volume = v
                player?.setVolume(v / 100f, v / 100f)
                notifyListeners()
                // A volume intent can start the service while nothing is playing, so it stops
                // itself again right away.
                if (current == null) stopSelf()
            }
            ACTION_PLAY  -> {
                // A missing id reads as -1, and a null result from find stops the service without
                // playing anything.
                val alarm = AlarmStore(this).find(intent.getIntExtra("id", -1))
                if (alarm == null) { stopSelf(); return START_NOT_STICKY }
                play(alarm)
            }
            else         -> finish()
        }
        return START_NOT_STICKY
    }

    private fun play(alarm: Alarm) {
        // Pause other playback while the adhan plays.
        PlaybackService.pauseForAdhan()

        // A second play intent replaces the earlier player, session, focus and timer here instead
        // of running beside them.
        release()
        Notifications.channels(this)
        val store = AlarmStore(this)
        val am = getSystemService(AudioManager::class.java)
        // outside normal ringer mode, play as an alarm if the user allows it
        val silent = am.ringerMode != AudioManager.RINGER_MODE_NORMAL &&
            store.getPlayInSilent()
        val n = Now(alarm, System.currentTimeMillis(), volume = store.getVolume())
        current = n

        // media session with a stop action
        val ms = MediaSession(this, "ZenriLiaAdhan").apply {
            setCallback(object : MediaSession.Callback() {
                // Pause ends playback the same way stop does, so playback cannot be resumed.
                override fun onStop()  = finish()
                override fun onPause() = finish()
                override fun onCustomAction(action: String, extras: Bundle?) {
                    if (action == "stop") finish()
                }
            })
            setMetadata(MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, alarm.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, alarm.voiceName)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, alarm.city)
                .build())
            setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP or PlaybackState.ACTION_PAUSE)
                .addCustomAction(PlaybackState.CustomAction.Builder(
                    "stop", AlarmStore(this@AdhanService).word("stop", "Stop"),
                    R.drawable.ic_stop).build())
                .setState(PlaybackState.STATE_PLAYING, 0L, 1f).build())
            // Marking the session active before the notification is built lets the notification
            // reference the session token.
            isActive = true
        }
        session = ms

        // The notification must be built after session is assigned, because its MediaStyle reads
        // session?.sessionToken.
        val note = notification(alarm)
        // From Android 10 the foreground call also states the media playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, note,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NOTIF_ID, note)

        val attrs = AudioAttributes.Builder()
            .setUsage(if (silent) AudioAttributes.USAGE_ALARM
                      else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only full and transient loss end playback. Other focus changes, such as may-duck,
            // leave it playing.
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener { ch ->
                    if (ch == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                        ch == AudioManager.AUDIOFOCUS_LOSS) finish()
                }.build()
            am.requestAudioFocus(focus!!)
        } else {
            // The listener is stored in legacyFocus because abandoning focus on older releases
            // needs this same instance.
            am.requestAudioFocus(AudioManager.OnAudioFocusChangeListener { ch ->
                if (ch == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    ch == AudioManager.AUDIOFOCUS_LOSS) finish()
            }.also { legacyFocus = it }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

        try {
            val mp = MediaPlayer().apply {
                setAudioAttributes(attrs)
                // A null voice throws here, and the catch below turns that into the fallback
                // notification.
                val voice = alarm.voice ?: error("no recording")
                when {
                    // For example, "asset:x.mp3" opens x.mp3 from assets. The descriptor's offset
                    // and length select just that entry from the file the descriptor refers to.
                    voice.startsWith("asset:") ->
                        assets.openFd(voice.removePrefix("asset:")).use {
                            setDataSource(it.fileDescriptor, it.startOffset, it.length)
                        }
                    // A "file:" voice names a path relative to the app's filesDir.
                    voice.startsWith("file:") ->
                        setDataSource(File(filesDir,
                            voice.removePrefix("file:")).absolutePath)
                    else -> error("unknown voice $voice")
                }
                setVolume(n.volume / 100f, n.volume / 100f)
                // Playback starts only once preparation finishes, and duration is read then
                // because it is not known before preparation.
                setOnPreparedListener { mp ->
                    mp.start()
                    n.durationMs = mp.duration
                    notifyListeners()
                }
                setOnCompletionListener { finish() }
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                setOnErrorListener { _, w, e ->
                    Log.w(TAG, "player error $w/$e"); finish(); true }
            }
            // player is set before preparation so positionMs can already reach it.
            player = mp
            mp.prepareAsync()
            // hard fail-safe — never play past ten minutes
            handler.postDelayed({ finish() }, 10 * 60_000L)
            notifyListeners()
        } catch (e: Exception) {
            // Focus and the session may already be held here, and finish releases them.
            Log.w(TAG, "cannot play ${alarm.voice}", e)
            // fall back to the plain prayer notification
            Notifications.prayer(this, alarm, true)
            finish()
        }
    }

    private fun notification(alarm: Alarm): Notification {
        // Swiping the notification away and pressing its action both send the same stop intent.
        val stop = PendingIntent.getService(this, 1, stopIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val open = Notifications.openApp(this, alarm.id)
        val b: Notification.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(this, "adhan_playing")
            else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setSmallIcon(R.drawable.ic_stat_adhan)
            .setColor(0xFF1A472A.toInt())
            .setContentTitle(alarm.title)
            .setContentText(alarm.body)
            .setSubText(alarm.voiceName)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setShowWhen(true).setWhen(alarm.at)
            .setContentIntent(open).setDeleteIntent(stop)
            .setStyle(Notification.MediaStyle()
                .setMediaSession(session?.sessionToken).setShowActionsInCompactView(0))
            .addAction(Notification.Action.Builder(null,
                AlarmStore(this).word("stop", "Stop"), stop).build())
        // Before Android 8 the priority is set here, and from 8 onward the "adhan_playing" channel
        // governs it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MAX)
        // from Android 14 the full-screen intent needs to be allowed
        val nm = getSystemService(NotificationManager::class.java)
        // canUseFullScreenIntent is checked only from Android 14. On earlier releases the
        // full-screen intent is always attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            nm.canUseFullScreenIntent()) b.setFullScreenIntent(open, true)
        return b.build()
    }

    private fun notifyListeners() {
        // current is read now, so a listener gets the value as it was at the call, not when the
        // post runs.
        val n = current
        // The set is copied so a listener can remove itself during the loop. runCatching stops one
        // failing listener from skipping the rest.
        handler.post { listeners.toList().forEach { runCatching { it(n) } } }
    }

    private fun release() {
        // This also drops any pending listener posts, which is why finish notifies only after
        // release.
        handler.removeCallbacksAndMessages(null)
        // stop can throw in some player states, so it is guarded, while release runs in every
        // case.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        session?.let { it.isActive = false; it.release() }
        session = null
        val am = getSystemService(AudioManager::class.java)
        // Focus is abandoned with whichever object the matching API level requested it with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focus?.let { am.abandonAudioFocusRequest(it) }
        else legacyFocus?.let { am.abandonAudioFocus(it) }
        focus = null
        legacyFocus = null
    }

    /**
     * The order matters. release clears the handler, current becomes null, and listeners are then
     * told nothing is playing before the service stops.
     */
    private fun finish() {
        release()
        current = null
        notifyListeners()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // This covers the service being destroyed without finish, so listeners still see current
        // become null.
        if (current != null) { release(); current = null; notifyListeners() }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AdhanService"
        private const val NOTIF_ID = 77

        const val EXTRA_OPEN = "adhan"
        private const val ACTION_PLAY   = "com.zenrilia.app.ADHAN_PLAY"
        private const val ACTION_STOP   = "com.zenrilia.app.ADHAN_STOP"
        private const val ACTION_VOLUME = "com.zenrilia.app.ADHAN_VOLUME"

        fun playIntent(c: Context, id: Int): Intent =
            Intent(c, AdhanService::class.java).setAction(ACTION_PLAY).putExtra("id", id)

        fun stopIntent(c: Context): Intent =
            Intent(c, AdhanService::class.java).setAction(ACTION_STOP)

        fun volumeIntent(c: Context, v: Int): Intent =
            Intent(c, AdhanService::class.java).setAction(ACTION_VOLUME).putExtra("volume", v)

        /**
         * Only this class writes current. It is volatile because other threads read it.
         */
        @Volatile var current: Now? = null
            private set
        @Volatile private var player: MediaPlayer? = null
        /**
         * Listeners get the current Now, or null when playback ends, and are always invoked on the
         * main looper.
         */
        val listeners = mutableSetOf<(Now?) -> Unit>()

        // current playback position, or 0 when nothing is playing
        fun positionMs(): Int = try { player?.currentPosition ?: 0 } catch (_: Throwable) { 0 }
    }
}
