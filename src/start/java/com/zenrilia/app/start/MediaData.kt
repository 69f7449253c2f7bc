/*
 * Stand-in for the phone's media decoder behind android.media.MediaPlayer (not the app's code):
 * Robolectric's MediaPlayer plays a source for as long as this says it lasts. A file that exists
 * lasts as its WAV header says (128 kbit/s for other files); any other source fails, as on a phone.
 */
package com.zenrilia.app.start

import java.io.File
import java.io.RandomAccessFile
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object MediaData {
    private val source = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }

    fun install() = ShadowMediaPlayer.setMediaInfoProvider { ds ->
        val f = File(source.get(ds) as String)
        if (f.isFile) ShadowMediaPlayer.MediaInfo(durationMs(f), 0) else null
    }

    private fun durationMs(f: File): Int = RandomAccessFile(f, "r").use { r ->
        val head = ByteArray(44)
        r.readFully(head, 0, minOf(44, f.length().toInt()))
        if (String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return (f.length() * 8 / 128).toInt()
        val byteRate = (head[28].toLong() and 0xff) or ((head[29].toLong() and 0xff) shl 8) or
            ((head[30].toLong() and 0xff) shl 16) or ((head[31].toLong() and 0xff) shl 24)
        ((f.length() - 44) * 1000 / byteRate).toInt()
    }
}
