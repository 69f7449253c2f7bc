package com.zenrilia.app

import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import com.sun.net.httpserver.HttpServer
import com.zenrilia.app.audio.AudioCore
import com.zenrilia.app.web.SiteViewPlugin
import com.zenrilia.app.start.Host
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.robolectric.shadows.ShadowSystem

/** WAV audio, served over HTTP from this machine, and short ways to build plugin options. */
object Fixtures {
    private val files = HashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.sendResponseHeaders(200, body.size.toLong())
            // Paths under /slow/ trickle, so a download is still running when it is cancelled.
            runCatching {
                ex.responseBody.use { out ->
                    body.asList().chunked(4096).forEach {
                        out.write(it.toByteArray())
                        if (ex.requestURI.path.startsWith("/slow/")) Thread.sleep(100)
                    }
                }
            }
            ex.close()
        }
        start()
    }

    /** 16-bit mono PCM at 8 kHz. */
    fun wav(seconds: Double): ByteArray {
        val n = (8000 * seconds).toInt()
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((Math.sin(i * 0.3) * 8000).toInt().toShort())
        return b.array()
    }

    fun url(path: String, body: ByteArray): String {
        files[path] = body
        return "http://127.0.0.1:${server.address.port}$path"
    }

    fun item(key: String, seconds: Double = 10.0, group: String = "g", path: String = "/$key.wav") = JSONObject()
        .put("key", key).put("url", url(path, wav(seconds))).put("title", "T $key")
        .put("artist", "A").put("album", "B").put("group", group).put("cache", true)

    fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
    fun arr(vararg v: Any) = JSONArray(v.toList())

    /** The data of an answer that succeeded. */
    fun JSONObject.data(): JSONObject { check(getBoolean("success")) { toString() }; return optJSONObject("data") ?: JSONObject() }

    /** Passes app time until [done], at most [ms]. */
    fun Host.until(ms: Long = 20_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done() && left > 0) { pass(100); left -= 100 }
        return done()
    }

    /** The app's wall clock. */
    fun now() = ShadowSystem.currentTimeMillis()

    /** An alarm as the web app plans it; its voice a recording put on the phone. */
    fun alarm(id: Int, inMs: Long, mode: String = "adhan", voice: String? = "file:voices/a.wav") = obj(
        "id" to id, "at" to now() + inMs, "prayer" to "asr", "mode" to mode, "voice" to voice,
        "title" to "Asr $id", "body" to "Time for Asr", "city" to "Makkah", "voiceName" to "V", "credit" to "")

    /** An adhan that starts playing now, through the Adhan plugin. */
    fun Host.adhan(seconds: Double = 5.0, id: Int = 9) {
        File(app.filesDir, "voices/a.wav").apply { parentFile.mkdirs(); writeBytes(wav(seconds)) }
        call("Adhan", "addOneShot", obj("alarm" to alarm(id, 500)))
        pass(600)
    }
}

/** A test of the app as it runs: MainActivity started by [Host], closed after the test. */
abstract class HostTest {
    val host = Host()

    @After
    fun close() {
        host.close()
        // The app's singletons outlive a test in Robolectric's sandbox, where a phone would start a
        // new process: they are released here.
        for (name in listOf("managerRef", "cacheRef", "dbRef")) {
            val f = AudioCore::class.java.getDeclaredField(name).apply { isAccessible = true }
            when (val v = f.get(AudioCore)) { is DownloadManager -> v.release(); is SimpleCache -> v.release() }
            f.set(AudioCore, null)
        }
        AudioCore.items.clear()
        AudioCore.sleepAt = null
        AudioCore.sleepEndOfItem = false
        AudioCore.strings = JSONObject()
        SiteViewPlugin.onInsets(0, 0)
    }
}
