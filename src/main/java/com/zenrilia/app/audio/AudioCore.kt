/*
 * Holds one process-wide Media3 offline-audio setup: a lazily built SimpleCache and database, a
 * DownloadManager sharing them, and a JSON index in SharedPreferences that records per-key
 * metadata, pin state, completion and last play time. Playback goes through playerFactory, whose
 * SwitchDataSource sends specs with a cache key through the shared cache and all others straight
 * upstream. Completed downloads are flagged in the index and trigger enforceLimit, which asks
 * StoragePolicy for keys to evict and hands them to remove. Slow cache work runs in order on one
 * background thread, while listener callbacks and DownloadManager calls are posted to the main
 * thread.
 */
package com.zenrilia.app.audio

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements
import com.zenrilia.app.R
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// Media3 offline-audio core: shared SimpleCache, download manager and a
// metadata index kept in SharedPreferences. Keyed items are cached under
// their item key.
object AudioCore {
    /**
     * One preferences file holds both the "keep" and "limitMb" settings and the whole index as a
     * single JSON string under INDEX.
     */
    private const val PREFS = "quran_audio"
    private const val INDEX = "index"

    const val DOWNLOAD_CHANNEL = "quran_downloads"

    @Volatile private var dbRef: StandaloneDatabaseProvider? = null
    @Volatile private var cacheRef: SimpleCache? = null
    @Volatile private var managerRef: DownloadManager? = null
    internal val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs cache scans, completion checks and resource removal one at a time, in
     * the order they were queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    // ---------- admitted item storage ----------
    val items = ConcurrentHashMap<String, AudioItem>()
    var queueId: String? = null
    var queueKeys: List<String> = emptyList()
    /**
     * Read from the background thread by enforceLimit, which passes it to StoragePolicy as a
     * protected key.
     */
    @Volatile var currentKey: String? = null
    @Volatile var sleepAt: Long? = null
    @Volatile var sleepEndOfItem: Boolean = false
    @Volatile var lastError: JSONObject? = null
    /**
     * Looked up by word(), which falls back when a key is missing or maps to empty text.
     */
    var strings: JSONObject = JSONObject()

    // Listeners are notified on main
    val listeners = mutableSetOf<() -> Unit>()
    val storageListeners = mutableSetOf<(List<String>) -> Unit>()
    @OptIn(UnstableApi::class)
    val downloadListeners = mutableSetOf<(Download) -> Unit>()

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to true; when false, finishLater does nothing and SwitchDataSource reads the cache
     * without writing to it.
     */
    fun keep(c: Context) = prefs(c).getBoolean("keep", true)
    /**
     * Defaults to 1024 MB; enforceLimit treats 0 or less as no limit.
     */
    fun limitMb(c: Context) = prefs(c).getInt("limitMb", 1024)

    fun word(k: String, fb: String): String =
        strings.optString(k, "").ifEmpty { fb }

    @OptIn(UnstableApi::class)
    @Synchronized
    fun cache(c: Context): SimpleCache {
        // Media3 permits only one SimpleCache per folder, so the first instance is kept and
        // returned. NoOpCacheEvictor never evicts by itself, which leaves enforceLimit as the only
        // size control.
        cacheRef?.let { return it }
        val db = database(c)
        return SimpleCache(
            File(c.applicationContext.filesDir, "quran-audio"), // fixed root, forever
            NoOpCacheEvictor(), db,
        ).also { cacheRef = it }
    }

    /**
     * The same database provider backs both the cache and the DownloadManager.
     */
    @OptIn(UnstableApi::class)
    @Synchronized
    private fun database(c: Context): StandaloneDatabaseProvider =
        dbRef ?: StandaloneDatabaseProvider(c.applicationContext)
            .also { dbRef = it }

    /**
     * A new factory is built on each call, with redirects allowed between http and https and
     * timeouts of 15 s to connect and 20 s to read.
     */
    @OptIn(UnstableApi::class)
    fun http(c: Context): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent("ZenriLiaApp/0.2.1 (android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)

    // write=false → read from cache when hit, NO writing (download-off)
    @OptIn(UnstableApi::class)
    fun cacheFactory(c: Context, write: Boolean): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(c))
            .setUpstreamDataSourceFactory(
                DefaultDataSource.Factory(c.applicationContext, http(c)),
            )
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .apply { if (!write) setCacheWriteDataSinkFactory(null) }

    // keyed items → read-through cache data source (plays download-off too);
    // unkeyed items read from a plain upstream source
    @OptIn(UnstableApi::class)
    fun playerFactory(c: Context): DataSource.Factory =
        DataSource.Factory {
            // Each createDataSource call yields its own SwitchDataSource, so every reader keeps
            // its own current source. Only the plain upstream source is created up front.
            SwitchDataSource(
                c.applicationContext,
                DefaultDataSource.Factory(c.applicationContext, http(c))
                    .createDataSource(),
            )
        }

    @OptIn(UnstableApi::class)
    @Synchronized
    fun downloads(c: Context): DownloadManager {
        managerRef?.let { return it }
        val app = c.applicationContext // never an Activity context
        // The pool of two threads matches maxParallelDownloads below.
        val m = DownloadManager(
            app,
            database(app),
            cache(app),
            http(app),
            Executors.newFixedThreadPool(2),
        ).apply {
            maxParallelDownloads = 2
            // With the NETWORK requirement, queued downloads wait while there is no connection.
            requirements = Requirements(Requirements.NETWORK)
            // Clears any manual stop so that queued downloads restart once the requirements are
            // met.
            resumeDownloads()
            addListener(object : DownloadManager.Listener {
                override fun onDownloadChanged(
                    dm: DownloadManager, d: Download, e: Exception?,
                ) {
                    // markComplete only flags keys that already have an index entry. enforceLimit
                    // returns at once and does its work on the io thread.
                    if (d.state == Download.STATE_COMPLETED) {
                        markComplete(app, d.request.id)
                        enforceLimit(app)
                    }
                    // Every state change, not only completion, is forwarded to the listeners.
                    main.post {
                        downloadListeners.forEach { it(d) }
                    }
                }

                override fun onDownloadRemoved(
                    dm: DownloadManager, d: Download,
                ) {
                    main.post {
                        downloadListeners.forEach { it(d) }
                    }
                }
            })
        }
        managerRef = m
        return m
    }

    /**
     * The download id and custom cache key are both the item key, so the download fills the same
     * cache entries that a keyed MediaItem reads. The request data holds the item JSON plus the
     * pin flag.
     */
    @OptIn(UnstableApi::class)
    fun request(item: AudioItem, pinned: Boolean): DownloadRequest =
        DownloadRequest.Builder(item.key, Uri.parse(item.url))
            .setCustomCacheKey(item.key)
            .setData(
                item.toJson().put("pinned", pinned).toString()
                    .toByteArray(),
            )
            .build()

    // completes a partially cached, cacheable item as a background download
    @OptIn(UnstableApi::class)
    fun finishLater(c: Context, key: String?) {
        // Returns when there is no key or keeping audio is turned off.
        if (key == null || !keep(c)) return
        // Falls back to the stored index entry when the item is not in memory.
        val item = items[key] ?: entry(c, key)?.let(AudioItem::from)
            ?: return
        if (!item.cache || item.url.isEmpty()) return
        io.execute {
            // If the item is already fully cached, it is only flagged and the limit checked, and
            // no download is queued.
            if (isComplete(c, key)) {
                markComplete(c, key); enforceLimit(c); return@execute
            }
            // Items with nothing cached yet are not turned into downloads; only partly played ones
            // are finished.
            if (bytes(c, key) <= 0L) return@execute
            // The manager is created and called on the main thread; any failure to queue is
            // dropped.
            main.post {
                runCatching {
                    downloads(c).addDownload(
                        request(item, isPinned(c, key)),
                    )
                }
            }
        }
    }

    // ---------- metadata index (SharedPreferences JSON) ----------
    @Synchronized
    fun index(c: Context): JSONObject =
        runCatching {
            // The index is re-parsed from preferences on every call. Unparsable text yields an
            // empty object.
            JSONObject(prefs(c).getString(INDEX, "{}") ?: "{}")
        }.getOrElse { JSONObject() }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so the next
     * index() call already sees the change.
     */
    @Synchronized
    private fun saveIndex(c: Context, o: JSONObject) =
        prefs(c).edit().putString(INDEX, o.toString()).apply()

    /**
     * Returns a parsed copy; changing it does not change the stored index.
     */
    fun entry(c: Context, key: String): JSONObject? = index(c).optJSONObject(key)
    fun isPinned(c: Context, key: String) =
        entry(c, key)?.optBoolean("pinned", false) == true

    /**
     * The read-modify-write runs under the object lock, which index and saveIndex share (the lock
     * is re-entrant), so concurrent upserts do not drop each other's entries.
     */
    @Synchronized
    fun upsert(
        c: Context, item: AudioItem, pinned: Boolean? = null,
        played: Boolean = false,
    ) {
        val o = index(c)
        val e = o.optJSONObject(item.key) ?: JSONObject()
        e.put("key", item.key).put("url", item.url)
            .put("title", item.title).put("artist", item.artist)
            .put("album", item.album).put("group", item.group)
            .put("cache", item.cache)
        // An explicit pin value overwrites the stored one; otherwise an existing flag is kept and
        // a new entry starts unpinned.
        when {
            pinned != null -> e.put("pinned", pinned)
            !e.has("pinned") -> e.put("pinned", false)
        }
        // The time is set on first insert or when played is true. A later upsert with played=false
        // keeps the old time, which eviction ordering reads as lastPlayed.
        if (played || !e.has("lastPlayed")) {
            e.put("lastPlayed", System.currentTimeMillis())
        }
        o.put(item.key, e)
        saveIndex(c, o)
    }

    @Synchronized
    internal fun markComplete(c: Context, key: String) {
        val o = index(c)
        // Keys without an index entry are left unflagged.
        val e = o.optJSONObject(key) ?: return
        e.put("complete", true)
        saveIndex(c, o)
    }

    @Synchronized
    private fun forget(c: Context, keys: Collection<String>) {
        val o = index(c)
        keys.forEach { o.remove(it) }
        saveIndex(c, o)
    }

    // ---------- storage inventory ----------
    fun bytes(c: Context, key: String): Long =
        runCatching {
            // Only cached spans count. For example, a resource with bytes 0–99 cached and 100–199
            // missing reports 100.
            cache(c).getCachedSpans(key).sumOf { if (it.isCached) it.length else 0L }
        }.getOrElse { 0L }

    /**
     * Returns -1 when the length was never recorded or the lookup fails.
     */
    fun contentLength(c: Context, key: String): Long =
        runCatching {
            ContentMetadata.getContentLength(cache(c).getContentMetadata(key))
        }.getOrElse { -1L }

    /**
     * A key is complete only when its length is known and positive and every byte in [0, len) is
     * cached.
     */
    fun isComplete(c: Context, key: String): Boolean {
        val len = contentLength(c, key)
        return len > 0 && runCatching {
            cache(c).isCached(key, 0, len)
        }.getOrDefault(false)
    }

    data class Kept(
        val key: String, val title: String, val artist: String,
        val group: String, val bytes: Long, val complete: Boolean,
        val pinned: Boolean, val lastPlayed: Long,
    )

    /**
     * The candidate keys are the union of index keys and cache keys, so cached data that has no
     * index entry is still listed.
     */
    fun kept(c: Context): List<Kept> {
        val o = index(c)
        val keys = mutableSetOf<String>()
        o.keys().forEach { keys.add(it) }
        runCatching { cache(c).keys.forEach { keys.add(it) } }
        val out = ArrayList<Kept>()
        for (key in keys) {
            val e = o.optJSONObject(key)
            val item = items[key]
            val size = bytes(c, key)
            val pinned = e?.optBoolean("pinned", false) == true
            // skip keys with nothing cached unless pinned
            if (size <= 0 && !pinned) continue
            // optString returns an empty string rather than null for a missing field, so the
            // in-memory item and key fallbacks apply only when there is no index entry at all.
            out.add(
                Kept(
                    key,
                    e?.optString("title") ?: item?.title ?: key,
                    e?.optString("artist") ?: item?.artist ?: "",
                    e?.optString("group") ?: item?.group ?: "",
                    size, isComplete(c, key), pinned,
                    e?.optLong("lastPlayed", 0L) ?: 0L,
                ),
            )
        }
        return out
    }

    /**
     * Counts all cached bytes, partial resources included.
     */
    fun usedBytes(c: Context): Long =
        runCatching { cache(c).cacheSpace }.getOrElse { 0 }

    fun remove(c: Context, keys: Collection<String>) {
        if (keys.isEmpty()) return
        val m = downloads(c)
        for (key in keys) {
            // cancel/remove any download of the key before dropping its cache
            val active = m.currentDownloads.any { it.request.id == key }
            if (active) {
                m.removeDownload(key)
            } else if (runCatching { m.downloadIndex.getDownload(key) }
                    .getOrNull() != null
            ) {
                m.removeDownload(key)
            }
            // Cache removal is queued on the io thread after the download removal request; the
            // index entries are forgotten at once.
            io.execute {
                runCatching { cache(c).removeResource(key) }
            }
        }
        forget(c, keys)
        // Listeners receive exactly the keys that were asked for.
        main.post { storageListeners.forEach { it(keys.toList()) } }
    }

    // Evicts kept items chosen by StoragePolicy when storage exceeds the limit;
    // the current key is passed to the policy as protected
    fun enforceLimit(c: Context) {
        io.execute {
            // For example, the default 1024 MB gives a limit of 1073741824 bytes.
            val limit = limitMb(c) * 1048576L
            if (limit <= 0) return@execute // 0 = unlimited
            // StoragePolicy gets every kept item's size, pin flag and last-played time, plus the
            // limit and the currently playing key as protected.
            val evict = StoragePolicy.plan(
                kept(c).map {
                    StoragePolicy.Item(
                        it.key, it.bytes, it.pinned, it.lastPlayed,
                    )
                },
                limit,
                setOfNotNull(currentKey),
            )
            if (evict.isNotEmpty()) {
                // remove touches the DownloadManager, so it is posted to the main thread.
                main.post { remove(c, evict) }
            } else {
                // An empty list tells listeners to refresh without anything having been removed.
                main.post { storageListeners.forEach { it(emptyList()) } }
            }
        }
    }

    // ---------- connectivity ----------
    fun online(c: Context): Boolean {
        // Any active network with the internet capability counts; whether it has been validated is
        // not checked.
        val cm = c.getSystemService(ConnectivityManager::class.java)
            ?: return false
        val net = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(net) ?: return false
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ---------- media items ----------
    private var art: ByteArray? = null
    /**
     * Only the result of the first path is stored in art; the decode fallback is rebuilt on each
     * call.
     */
    private fun artwork(c: Context): ByteArray? {
        art?.let { return it }
        // 256 px PNG.
        // Layer-drawables (adaptive icon results) cannot be cast directly,
        // so fall back to rasterizing onto a bitmap.
        return runCatching {
            val d = ContextCompat.getDrawable(c, R.mipmap.ic_launcher)
                ?: return null
            // A BitmapDrawable is used at its own size, while any other drawable is drawn onto a
            // 256×256 ARGB bitmap.
            val bmp = (d as? BitmapDrawable)?.bitmap
                ?: Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                    .also { bmp ->
                        d.setBounds(0, 0, 256, 256)
                        d.draw(android.graphics.Canvas(bmp))
                    }
            val bos = java.io.ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
            art = bos.toByteArray()
            art
        }.getOrNull()
            ?: run {
                // plain decode fallback
                val bmp = BitmapFactory.decodeResource(
                    c.resources, R.mipmap.ic_launcher,
                ) ?: return null
                val bos = java.io.ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
                bos.toByteArray()
            }
    }

    /**
     * Returns null for keys that are not among the admitted items.
     */
    fun mediaItem(c: Context, key: String): MediaItem? {
        val item = items[key] ?: return null
        val md = MediaMetadata.Builder()
            .setTitle(item.title).setArtist(item.artist)
            .setAlbumTitle(item.album).setDisplayTitle(item.title)
            .setArtworkData(artwork(c), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build()
        val b = MediaItem.Builder().setMediaId(item.key).setUri(item.url)
            .setMediaMetadata(md)
        // Only cacheable items get a cache key, which is what makes SwitchDataSource choose the
        // cache path for them.
        if (item.cache) b.setCustomCacheKey(item.key)
        return b.build()
    }

    /**
     * Entries that are not objects, or that lack a key or URL, are skipped.
     */
    fun parseItems(arr: JSONArray?): List<AudioItem> {
        val out = ArrayList<AudioItem>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { AudioItem.from(it) }
                ?.takeIf { it.key.isNotEmpty() && it.url.isNotEmpty() }
                ?.let(out::add)
        }
        return out
    }

    // Keyed specs read through the cache data source, others through plain.
    @OptIn(UnstableApi::class)
    private class SwitchDataSource(
        private val c: Context,
        private val plain: DataSource,
    ) : DataSource {
        /**
         * Holds the source opened by the last open call; read and getUri go to it.
         */
        private var cur: DataSource? = null
        /**
         * Listeners are stored so each new cache source gets them too; the plain source receives
         * them only once, when they are added.
         */
        private val listeners = ArrayList<TransferListener>()

        override fun addTransferListener(l: TransferListener) {
            listeners.add(l); plain.addTransferListener(l)
        }

        override fun open(spec: DataSpec): Long {
            // The spec key comes from the MediaItem custom cache key. Whether the cache source may
            // write depends on the current keep setting.
            val src = if (spec.key != null) {
                cacheFactory(c, keep(c)).createDataSource().also { ds ->
                    listeners.forEach { ds.addTransferListener(it) }
                }
            } else plain
            cur = src
            return src.open(spec)
        }

        /**
         * open must have been called first, because cur is dereferenced with !!.
         */
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            cur!!.read(buffer, offset, length)

        override fun getUri(): Uri? = cur?.uri
        override fun getResponseHeaders(): Map<String, List<String>> =
            cur?.responseHeaders ?: emptyMap()

        /**
         * cur is cleared before closing, so it is reset even if close throws.
         */
        override fun close() {
            val d = cur
            cur = null
            d?.close()
        }
    }
}
