/*
 * Hosts an ExoPlayer behind a media session and wraps it in a forwarding player that will not
 * start while the adhan is playing. It mirrors player events into shared AudioCore state
 * (currentKey, lastError, sleepAt, sleepEndOfItem) and then notifies AudioCore listeners through
 * changed(). onCreate builds the player, session and notification provider, publishes the instance
 * and then applies any pending sleep setting. onDestroy tears these down and clears currentKey.
 * The sleep feature works either as a timed runnable on the main handler or as a pause at the end
 * of the current media item.
 */
package com.zenrilia.app.audio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.zenrilia.app.MainActivity
import com.zenrilia.app.R
import com.zenrilia.app.adhan.AdhanService
import com.zenrilia.app.audio.AudioCore.currentKey
import com.zenrilia.app.audio.AudioCore.downloads
import com.zenrilia.app.audio.AudioCore.finishLater
import com.zenrilia.app.audio.AudioCore.isComplete
import com.zenrilia.app.audio.AudioCore.items
import com.zenrilia.app.audio.AudioCore.lastError
import com.zenrilia.app.audio.AudioCore.listeners
import com.zenrilia.app.audio.AudioCore.mediaItem
import com.zenrilia.app.audio.AudioCore.online
import com.zenrilia.app.audio.AudioCore.playerFactory
import com.zenrilia.app.audio.AudioCore.sleepAt
import com.zenrilia.app.audio.AudioCore.sleepEndOfItem
import com.zenrilia.app.audio.AudioCore.upsert
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject

/**
 * Media session service that hosts the audio player; the queue state lives in AudioCore.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The raw player, used internally for pausing, sleep and queue moves, so these calls skip the
     * adhan check.
     */
    lateinit var exo: ExoPlayer
        private set
    /**
     * The session is given this wrapper, so controller commands to start playback go through the
     * adhan check.
     */
    lateinit var player: Player
        private set
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(playerFactory(this), DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)))
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true)
            .setHandleAudioBecomingNoisy(true).setWakeMode(C.WAKE_MODE_NETWORK).build()
        exo.addListener(listener)
        player = object : ForwardingPlayer(exo) { // Playback cannot start while the adhan is playing
            override fun play() { if (!adhanPlaying()) super.play() }
            // A request with false always passes, so pausing still works during the adhan and only
            // starting is blocked.
            override fun setPlayWhenReady(playWhenReady: Boolean) { if (!playWhenReady || !adhanPlaying()) super.setPlayWhenReady(playWhenReady) }
        }
        // Tapping the session opens MainActivity with the extra open=player, reusing the top
        // instance.
        val open = PendingIntent.getActivity(this, 4401, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open", "player"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session = MediaSession.Builder(this, player).setId("quran").setSessionActivity(open).setCallback(callback).build()
        DefaultMediaNotificationProvider.Builder(this).build().also {
            it.setSmallIcon(R.drawable.ic_stat_adhan)
            setMediaNotificationProvider(it)
        }
        downloads(this)
        instance = this
        applySleep()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // currentKey is passed here before it is cleared below, so the item still loaded at
        // shutdown also goes through finishLater.
        finishLater(this, currentKey)
        instance = null
        session?.release()
        session = null
        exo.removeListener(listener)
        exo.release()
        currentKey = null
        changed()
        super.onDestroy()
    }

    fun applySleep() {
        handler.removeCallbacks(sleepRun)
        // Any earlier timer is removed first, so at most one stays pending. For example, if
        // sleepAt is 5000 ms ahead, the runnable is posted with a 5000 ms delay. If that moment
        // has already passed, playback pauses at once.
        sleepAt?.let { (it - System.currentTimeMillis()).let { delay -> if (delay <= 0) sleepRun.run() else handler.postDelayed(sleepRun, delay) } }
        exo.setPauseAtEndOfMediaItems(sleepEndOfItem)
    }

    private val sleepRun = Runnable {
        // Clearing sleepAt stops a later applySleep from posting the timer again.
        sleepAt = null
        exo.playWhenReady = false
        changed()
    }

    // Notifies every listener; a failing listener does not stop the others.
    private fun changed() {
        for (listener in listeners) runCatching { listener() }
    }

    private val callback = object : MediaSession.Callback {
        // Controller media IDs are resolved through mediaItem, and any ID it returns null for is
        // kept as sent.
        override fun onAddMediaItems(session: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mediaItems.map { mediaItem(this@PlaybackService, it.mediaId) ?: it }.toMutableList())
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val previous = currentKey
            val nextKey = mediaItem?.mediaId
            // finishLater runs only when the key really changes, so repeating the same item does
            // not trigger it.
            if (previous != null && previous != nextKey) finishLater(this@PlaybackService, previous)
            currentKey = nextKey
            lastError = null
            // Only items whose cache flag is set are upserted as played.
            nextKey?.let { key -> items[key]?.takeIf { it.cache }?.let { upsert(this@PlaybackService, it, played = true) } }
            changed()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) finishLater(this@PlaybackService, currentKey)
            if (playbackState == Player.STATE_READY) lastError = null
            changed()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // The end-of-item sleep is one-shot. After the pause, the flag is cleared and the
            // player moves to the next item, so a later resume starts there.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && sleepEndOfItem) {
                sleepEndOfItem = false
                exo.setPauseAtEndOfMediaItems(false)
                if (exo.hasNextMediaItem()) exo.seekToNextMediaItem()
            }
            changed()
        }

        override fun onPlayerError(error: PlaybackException) {
            val key = currentKey
            // Error codes 2000..2999 are Media3's IO errors. The error counts as offline only if
            // the device is not online and the key is not complete, which includes a null key. A
            // complete item always yields "source".
            val offline = key?.let { isComplete(this@PlaybackService, it) } != true &&
                error.errorCode in 2000..2999 && !online(this@PlaybackService)
            lastError = JSONObject().put("code", if (offline) "offline" else "source").put("message", error.errorCodeName).put("key", key ?: JSONObject.NULL)
            changed()
        }

        override fun onEvents(player: Player, events: Player.Events) {
            // Catches changes that the specific callbacks above do not cover.
            if (events.containsAny(Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_PLAYBACK_PARAMETERS_CHANGED, Player.EVENT_IS_LOADING_CHANGED)) changed()
        }
    }

    companion object {
        /**
         * Volatile because pauseForAdhan may read it from threads other than main.
         */
        @Volatile var instance: PlaybackService? = null
            private set
        private val main = Handler(Looper.getMainLooper())

        /** Pauses playback on the main thread. */
        fun pauseForAdhan() {
            val pause = Runnable { instance?.exo?.playWhenReady = false }
            // On the main thread the pause runs at once; otherwise it is posted to the main
            // looper.
            if (Looper.myLooper() == Looper.getMainLooper()) pause.run() else main.post(pause)
        }

        /** True while AdhanService has a current adhan. */
        fun adhanPlaying() = AdhanService.current != null
    }
}
