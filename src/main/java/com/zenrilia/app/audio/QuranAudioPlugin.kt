package com.zenrilia.app.audio

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.zenrilia.app.adhan.AdhanService
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JS surface of quranAudio. JS describes WHAT to play; the queue,
 * transport, repeat, speed and sleep timer live in [PlaybackService]
 * and [AudioCore]. State and position flow out as plugin events and
 * can also be read with getState().
 */
@CapacitorPlugin(name = "QuranAudio")
class QuranAudioPlugin : Plugin() {

    /** Future for the MediaController bound to [PlaybackService]. Built
     *  lazily and kept while it stays connected. */
    var controller: ListenableFuture<MediaController>? = null

    private val main = Handler(Looper.getMainLooper())
    private var ticking = false
    private var dlTicking = false

    /**
     * The listener may fire off the main thread. Posting keeps every player read in state() on the
     * main thread.
     */
    private val stateListener: () -> Unit = { main.post { emitState() } }
    private val storageListener: (List<String>) -> Unit = { changed -> emitStorage(changed) }
    private val downloadListener: (Download) -> Unit = { d ->
        notifyListeners("download", downloadJson(d))
        tickDownloads()
    }

    override fun load() {
        // The listener sets live in AudioCore, not in this plugin instance.
        AudioCore.listeners.add(stateListener)
        AudioCore.storageListeners.add(storageListener)
        AudioCore.downloadListeners.add(downloadListener)
        // Posting to the main thread starts the ticker if a download was already running when the
        // plugin loaded.
        main.post { AudioCore.downloads(context); tickDownloads() }
    }

    override fun handleOnDestroy() {
        AudioCore.listeners.remove(stateListener)
        AudioCore.storageListeners.remove(storageListener)
        AudioCore.downloadListeners.remove(downloadListener)
        // The position and download tickers hold this plugin; stop them with it.
        main.removeCallbacksAndMessages(null)
        // releaseFuture also handles a future that has not completed yet.
        controller?.let { MediaController.releaseFuture(it) }
        controller = null
    }

    /**
     * Runs [block] on the main thread against the service's player. When
     * the saved controller is not connected, a new one is built first and
     * the block runs once it completes. The call is rejected if no player
     * is available or the block throws.
     */
    private fun withPlayer(call: PluginCall, block: (Player) -> Unit) {
        main.post {
            val live = PlaybackService.instance
            val saved = controller
            // Fast path: the service is up and the saved controller is connected.
            if (live != null && saved != null && saved.isDone &&
                runCatching { saved.get().isConnected }.getOrDefault(false)) {
                runCatching { block(live.player) }
                    .onFailure { call.reject(it.message ?: "player error") }
                return@post
            }
            var c = saved
            // A controller that finished but is no longer connected, or whose future failed, is
            // dropped so that a fresh one is built below.
            if (saved != null && saved.isDone && !runCatching { saved.get().isConnected }.getOrDefault(false)) c = null
            if (c == null) {
                c = MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java)))
                    .setListener(object : MediaController.Listener {
                        override fun onDisconnected(controller: MediaController) {
                            // Clearing the field makes the next call build a new controller
                            // instead of reusing a dead one.
                            this@QuranAudioPlugin.controller = null
                            // The service is gone; let the app refresh its state.
                            emitState()
                        }
                    })
                    .buildAsync()
                controller = c
            }
            // The block runs on the service's own player, not on the controller; building the
            // controller only makes sure the service is bound and running. A pending future that
            // was saved earlier gets this listener too, so several calls share one connection
            // attempt. The direct executor runs the block on whichever thread completes the
            // future.
            c.addListener(Runnable {
                val p = PlaybackService.instance
                // Completion does not prove a player exists. If the service never came up, the
                // call is rejected and the block is not run.
                if (p == null) { call.reject("player not available"); return@Runnable }
                runCatching { block(p.player) }
                    .onFailure { call.reject(it.message ?: "player error") }
            }, MoreExecutors.directExecutor())
        }
    }

    // ── helpers ─────────────────────────────────────────────────

    /**
     * Any JSON number is accepted and converted, so 1.9 becomes 1 as a Long. Non-numbers give
     * null.
     */
    private fun PluginCall.long(k: String): Long? = (data.opt(k) as? Number)?.toLong()
    private fun PluginCall.float(k: String): Float? = (data.opt(k) as? Number)?.toFloat()
    private fun current(): Player? = PlaybackService.instance?.player

    // ── play: the whole queue in ONE call ───────────────────────

    @PluginMethod
    fun play(call: PluginCall) {
        val list = AudioCore.parseItems(call.getArray("items")?.let { JSONArray(it.toString()) })
        if (list.isEmpty()) { call.reject("no items"); return }
        // The empty check above must come first, because coerceIn(0, -1) would throw. With 3
        // items, index 7 becomes 2 and index -1 becomes 0.
        val start = (call.getInt("index") ?: 0).coerceIn(0, list.size - 1)
        val position = call.long("positionMs") ?: 0L
        val speed = call.float("speed")
        val repeat = call.getString("repeat")
        val autoplay = call.getBoolean("autoplay", true) == true
        withPlayer(call) { p ->
            // Close out the previous item before the queue is replaced.
            AudioCore.finishLater(context, AudioCore.currentKey)
            AudioCore.items.clear(); list.forEach { AudioCore.items[it.key] = it }
            AudioCore.queueId = call.getString("queueId")
            AudioCore.queueKeys = list.map { it.key }
            AudioCore.lastError = null
            AudioCore.currentKey = null
            val media = list.mapNotNull { AudioCore.mediaItem(context, it.key) }
            p.setMediaItems(media, start, position.coerceAtLeast(0))
            // The speed is clamped to 0.5–2, so 3 becomes 2. Without a speed, the player keeps its
            // current one.
            speed?.let { p.playbackParameters = PlaybackParameters(it.coerceIn(0.5f, 2f)) }
            repeat?.let { p.repeatMode = repeatMode(it) }
            p.prepare()
            // While the adhan is playing the queue is prepared but held paused.
            val clash = AdhanService.current != null
            // With autoplay false, or while the adhan plays, the queue is prepared but left
            // paused. "started" reports which happened.
            if (autoplay && !clash) p.play() else p.pause()
            emitState()
            call.resolve(JSObject()
                .put("started", autoplay && !clash)
                .put("reason", if (clash) "adhan" else JSONObject.NULL))
        }
    }

    // ── transport ───────────────────────────────────────────────

    @PluginMethod fun pause(call: PluginCall) { main.post { current()?.pause(); call.resolve() } }

    @PluginMethod
    fun resume(call: PluginCall) {
        // Refuse to resume while the adhan is playing.
        if (AdhanService.current != null) { call.reject("The adhan is playing", "adhan"); return }
        withPlayer(call) { p ->
            if (p.mediaItemCount == 0) { call.reject("nothing to play"); return@withPlayer }
            // An idle player must be prepared again; an ended one restarts its item.
            if (p.playbackState == Player.STATE_IDLE) p.prepare()
            if (p.playbackState == Player.STATE_ENDED) p.seekTo(p.currentMediaItemIndex, 0L)
            AudioCore.lastError = null
            p.play(); call.resolve()
        }
    }

    /** Stops playback, clears the queue and cancels the sleep timer. */
    @PluginMethod
    fun stop(call: PluginCall) {
        main.post {
            AudioCore.finishLater(context, AudioCore.currentKey)
            current()?.let { it.stop(); it.clearMediaItems() }
            AudioCore.items.clear(); AudioCore.queueKeys = emptyList(); AudioCore.queueId = null
            AudioCore.currentKey = null; AudioCore.lastError = null
            // A sleep timer belongs to the session it was set in.
            AudioCore.sleepAt = null; AudioCore.sleepEndOfItem = false
            // The service re-reads the cleared timer here.
            PlaybackService.instance?.applySleep()
            emitState(); call.resolve()
        }
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        val pos = call.long("positionMs") ?: 0L
        // The seek stays within the current item. A negative position becomes 0.
        main.post { current()?.seekTo(pos.coerceAtLeast(0)); call.resolve() }
    }

    /** Skip forward one item. Past the last one this does nothing. */
    @PluginMethod
    fun next(call: PluginCall) {
        main.post {
            // hasNextMediaItem follows the repeat mode. With "all", the last item wraps to the
            // first; with "off" or "one", nothing happens at the end.
            current()?.let { p -> if (p.hasNextMediaItem()) p.seekToNextMediaItem() }
            call.resolve()
        }
    }

    /** Previous item when near the start of this one, otherwise back to
     *  the start of the current item. */
    @PluginMethod
    fun previous(call: PluginCall) {
        main.post {
            current()?.let { p ->
                when {
                    // The threshold is 3 seconds. At 2.5 s this goes to the previous item; at 10 s
                    // it restarts the current one.
                    p.currentPosition > 3_000 -> p.seekTo(0)
                    p.hasPreviousMediaItem() -> p.seekToPreviousMediaItem()
                    else -> p.seekTo(0)
                }
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun skipTo(call: PluginCall) {
        val i = call.getInt("index") ?: 0
        val pos = call.long("positionMs") ?: 0L
        withPlayer(call) { p ->
            if (i in 0 until p.mediaItemCount) {
                p.seekTo(i, pos.coerceAtLeast(0))
                if (p.playbackState == Player.STATE_IDLE) p.prepare()
                AudioCore.lastError = null
                p.play()
            }
            call.resolve()
        }
    }

    private fun repeatMode(r: String) = when (r) {
        "one" -> Player.REPEAT_MODE_ONE
        "all" -> Player.REPEAT_MODE_ALL
        else -> Player.REPEAT_MODE_OFF
    }
    private fun repeatName(m: Int) = when (m) {
        Player.REPEAT_MODE_ONE -> "one"
        Player.REPEAT_MODE_ALL -> "all"
        else -> "off"
    }

    @PluginMethod
    fun setRepeat(call: PluginCall) {
        // A missing or unknown repeat value means off.
        val r = call.getString("repeat") ?: "off"
        main.post { current()?.repeatMode = repeatMode(r); emitState(); call.resolve() }
    }

    @PluginMethod
    fun setSpeed(call: PluginCall) {
        // A missing speed resets to 1 rather than leaving it unchanged. A value of 3 becomes 2 and
        // 0.2 becomes 0.5.
        val s = call.float("speed")?.coerceIn(0.5f, 2f) ?: 1f
        main.post { current()?.playbackParameters = PlaybackParameters(s); emitState(); call.resolve() }
    }

    @PluginMethod
    fun setSleep(call: PluginCall) {
        val minutes = (call.data.opt("minutes") as? Number)?.toDouble()
        val endOfItem = call.getBoolean("endOfItem", false) == true
        main.post {
            // A missing, zero or negative value clears the timer. For example, 1.5 minutes gives
            // now + 90,000 ms of wall-clock time.
            AudioCore.sleepAt = if (minutes != null && minutes > 0)
                System.currentTimeMillis() + (minutes * 60_000).toLong()
                else null
            // endOfItem is stored independently of minutes, so either or both can be armed.
            AudioCore.sleepEndOfItem = endOfItem
            PlaybackService.instance?.applySleep()
            emitState()
            call.resolve()
        }
    }

    // ── state ───────────────────────────────────────────────────

    /** A snapshot of the current playback state. */
    @PluginMethod
    fun getState(call: PluginCall) { main.post { call.resolve(state()) } }

    private fun state(): JSObject {
        val p = current()
        // With no player, the state reads as inactive with index 0 and count 0. An unset or
        // non-positive duration is sent as 0.
        return JSObject()
            .put("active", (p?.mediaItemCount ?: 0) > 0)
            .put("playing", p?.isPlaying == true)
            // Buffering only counts while the player wants to play.
            .put("buffering", p?.playbackState == Player.STATE_BUFFERING && p.playWhenReady)
            .put("queueId", AudioCore.queueId ?: JSONObject.NULL)
            .put("index", p?.currentMediaItemIndex ?: 0)
            .put("count", p?.mediaItemCount ?: 0)
            .put("key", p?.currentMediaItem?.mediaId ?: JSONObject.NULL)
            .put("positionMs", p?.currentPosition ?: 0L)
            .put("durationMs", p?.duration?.let { if (it == C.TIME_UNSET || it <= 0) 0L else it } ?: 0L)
            .put("speed", p?.playbackParameters?.speed ?: 1f)
            .put("repeat", repeatName(p?.repeatMode ?: Player.REPEAT_MODE_OFF))
            .put("sleepAt", AudioCore.sleepAt ?: JSONObject.NULL)
            .put("sleepEndOfItem", AudioCore.sleepEndOfItem)
            .put("error", AudioCore.lastError ?: JSONObject.NULL)
            // Streams without a known length cannot be seeked.
            .put("seekable", p?.isCurrentMediaItemSeekable == true)
            // Whether the adhan is currently playing.
            .put("adhan", AdhanService.current != null)
    }

    /** Sends the state event and starts the position ticker if needed. */
    private fun emitState() {
        notifyListeners("state", state())
        tick()
    }

    /**
     * Only one position ticker runs at a time, guarded by the ticking flag. It stops itself once
     * the player is gone or paused, and emitState() starts it again. At 250 ms it sends about four
     * events per second.
     */
    private fun tick() {
        if (ticking) return
        val current = current()
        if (current == null || !current.isPlaying) return
        ticking = true
        main.postDelayed(object : Runnable {
            override fun run() {
                val p = current()
                if (p == null || !p.isPlaying) { ticking = false; return }
                // Same rule as in state(): an unknown duration is sent as 0.
                val d = p.duration.let { if (it == C.TIME_UNSET || it <= 0) 0L else it }
                notifyListeners("position", JSObject()
                    .put("positionMs", p.currentPosition)
                    .put("durationMs", d)
                    .put("index", p.currentMediaItemIndex)
                    .put("key", p.currentMediaItem?.mediaId ?: JSONObject.NULL))
                main.postDelayed(this, 250L)
            }
        }, 250L)
    }

    // ── storage / cache ────────────────────────────────────

    @PluginMethod
    fun setStorage(call: PluginCall) {
        val sp = AudioCore.prefs(context).edit()
        call.getBoolean("keep")?.let { sp.putBoolean("keep", it) }
        // Each setting is written only when given. A negative limit is stored as 0.
        call.getInt("limitMb")?.let { sp.putInt("limitMb", it.coerceAtLeast(0)) }
        sp.apply()
        // Translated labels for notifications.
        call.getObject("strings")?.let { AudioCore.strings = JSONObject(it.toString()) }
        // apply() updates the in-memory prefs at once, so the limit read here already sees the
        // values just written.
        AudioCore.enforceLimit(context)
        call.resolve()
    }

    @PluginMethod
    fun storage(call: PluginCall) {
        // The kept list is read off the main thread.
        Thread {
            val items = JSArray()
            // Most recently played items come first.
            AudioCore.kept(context).sortedByDescending { it.lastPlayed }.forEach { k ->
                items.put(JSObject()
                    .put("key", k.key).put("title", k.title).put("artist", k.artist)
                    .put("group", k.group).put("bytes", k.bytes)
                    .put("complete", k.complete).put("pinned", k.pinned)
                    .put("lastPlayed", k.lastPlayed))
            }
            // The download list is read back on the main thread, where the download manager is
            // used elsewhere in this class.
            main.post {
                val inflight = JSArray()
                downloadList().forEach { inflight.put(downloadJson(it)) }
                call.resolve(JSObject()
                    .put("keep", AudioCore.keep(context))
                    .put("limitMb", AudioCore.limitMb(context))
                    .put("usedBytes", AudioCore.usedBytes(context))
                    .put("freeBytes", context.filesDir.usableSpace)
                    .put("items", items)
                    .put("downloads", inflight))
            }
        }.start()
    }

    /** Current downloads from the download manager plus failed ones from its index. */
    private fun downloadList(): List<Download> {
        val dl = AudioCore.downloads(context)
        val out = dl.currentDownloads.toMutableList()
        // If reading the index fails, only the current downloads are returned.
        runCatching {
            dl.downloadIndex.getDownloads(Download.STATE_FAILED).use { cursor ->
                while (cursor.moveToNext()) out.add(cursor.download)
            }
        }
        return out
    }

    private fun downloadJson(d: Download): JSObject {
        // The request data is read as JSON metadata. If it does not parse, an empty object is
        // used, so title and group come out as empty strings.
        val meta = runCatching { JSONObject(String(d.request.data, Charsets.UTF_8)) }.getOrDefault(JSONObject())
        // Any other state, such as restarting, is reported as waiting.
        val state = when (d.state) {
            Download.STATE_QUEUED -> "queued"
            Download.STATE_DOWNLOADING -> "running"
            Download.STATE_STOPPED -> "waiting"
            Download.STATE_COMPLETED -> "done"
            Download.STATE_FAILED -> "failed"
            Download.STATE_REMOVING -> "removed"
            else -> "waiting"
        }
        // An unknown or zero content length is sent as total 0.
        return JSObject()
            .put("key", d.request.id)
            .put("title", meta.optString("title"))
            .put("group", meta.optString("group"))
            .put("bytes", d.bytesDownloaded)
            .put("total", if (d.contentLength <= 0) 0L else d.contentLength)
            .put("state", state)
            .put("pinned", meta.optBoolean("pinned", false))
    }

    /**
     * Same pattern as tick(), at one event per second while anything is downloading. It ends when
     * nothing is in STATE_DOWNLOADING, and downloadListener starts it again.
     */
    private fun tickDownloads() {
        if (dlTicking) return
        val any = AudioCore.downloads(context).currentDownloads.any { it.state == Download.STATE_DOWNLOADING }
        if (!any) return
        dlTicking = true
        main.postDelayed(object : Runnable {
            override fun run() {
                val active = AudioCore.downloads(context).currentDownloads.filter { it.state == Download.STATE_DOWNLOADING }
                if (active.isEmpty()) { dlTicking = false; return }
                active.forEach { notifyListeners("download", downloadJson(it)) }
                main.postDelayed(this, 1_000L)
            }
        }, 1_000L)
    }

    private fun emitStorage(changed: List<String>) {
        // usedBytes walks the cache, so it is read on a background thread.
        Thread {
            val used = AudioCore.usedBytes(context)
            // The changed keys are copied into the array before the hop back to the main thread.
            val arr = JSArray(); changed.forEach { arr.put(it) }
            main.post {
                notifyListeners("storage", JSObject()
                    .put("usedBytes", used).put("changed", arr))
            }
        }.start()
    }

    /** Completion status for a list of keys in one call. */
    @PluginMethod
    fun saved(call: PluginCall) {
        val keys = call.getArray("keys")?.toList<String>() ?: emptyList()
        // Per-key file checks run off the main thread.
        Thread {
            val out = JSObject()
            // Duplicate keys collapse into one entry of the result object.
            keys.forEach { out.put(it, AudioCore.isComplete(context, it)) }
            call.resolve(JSObject().put("saved", out))
        }.start()
    }

    @PluginMethod
    fun download(call: PluginCall) {
        // Only items flagged for cache are downloaded. An empty list still resolves.
        val list = AudioCore.parseItems(call.getArray("items")?.let { JSONArray(it.toString()) }).filter { it.cache }
        main.post {
            val dl = AudioCore.downloads(context)
            list.forEach { item ->
                AudioCore.upsert(context, item, true)
                dl.addDownload(AudioCore.request(item, true))
            }
            // addDownload only enqueues; start the download service so the
            // work runs. If starting it fails, try startForeground instead.
            if (list.isNotEmpty()) {
                runCatching {
                    DownloadService.start(context, AudioDownloadService::class.java)
                }.onFailure {
                    runCatching { DownloadService.startForeground(context, AudioDownloadService::class.java) }
                }
            }
            tickDownloads()
            call.resolve()
        }
    }

    /** Keys from an explicit list OR every item of a group (a surah). */
    private fun keysOf(call: PluginCall): List<String> {
        // An explicit keys array wins over group, even when it is empty, in which case nothing is
        // selected.
        call.getArray("keys")?.toList<String>()?.let { return it }
        val g = call.getString("group") ?: return emptyList()
        val idx = AudioCore.index(context)
        return ArrayList<String>().apply {
            val it = idx.keys()
            while (it.hasNext()) {
                val k = it.next()
                if (idx.optJSONObject(k)?.optString("group") == g) add(k)
            }
            // Include running downloads of the same group, which are not in the index yet.
            AudioCore.downloads(context).currentDownloads.forEach { d ->
                val dg = runCatching { JSONObject(String(d.request.data, Charsets.UTF_8)).optString("group") }.getOrNull()
                // The membership check stops a key that is both indexed and downloading from being
                // added twice.
                if (dg == g && d.request.id !in this) add(d.request.id)
            }
        }
    }

    /** Cancel current downloads, optionally limited to given keys or one group. */
    @PluginMethod
    fun cancelDownloads(call: PluginCall) {
        main.post {
            val dl = AudioCore.downloads(context)
            val group = call.getString("group")
            // With neither keys nor group given, every current download is cancelled.
            val keys = if (call.getArray("keys") == null && group == null)
                dl.currentDownloads.map { it.request.id }
            else keysOf(call)
            // Only keys that are still in the download manager are removed.
            val inflight = dl.currentDownloads.map { it.request.id }.toSet()
            // Keys that are no longer in the download manager are skipped, so finished downloads
            // are not deleted by a cancel.
            AudioCore.remove(context, keys.filter { it in inflight })
            call.resolve()
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        main.post {
            // Never delete the item that is playing right now.
            val keys = keysOf(call).filterNot { it == AudioCore.currentKey && current()?.isPlaying == true }
            AudioCore.remove(context, keys)
            call.resolve(JSObject().put("removed", keys.size))
        }
    }
}
