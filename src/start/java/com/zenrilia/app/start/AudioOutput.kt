/*
 * Stand-in for the phone's audio output (not the app's code): Robolectric's AudioTrack takes any amount
 * of audio at once; this one plays it at its sample rate in app time, and takes no more than its
 * buffer holds, so the app's player plays for as long as its audio lasts.
 */
package com.zenrilia.app.start

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioOutput : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var last = SystemClock.uptimeMillis()

    private fun frameSize(): Int = track.channelCount * when (track.audioFormat) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        else -> 2
    }

    private fun advance() {
        val now = SystemClock.uptimeMillis()
        if (track.playState != AudioTrack.PLAYSTATE_PAUSED) {
            played = minOf(written, played + (now - last) * track.sampleRate / 1000)
        }
        last = now
    }

    private fun take(bytes: Int): Int {
        advance()
        val room = (maxOf(track.bufferSizeInFrames, track.sampleRate / 4) - (written - played)) * frameSize()
        val n = minOf(bytes.toLong(), maxOf(0L, room)).toInt() / frameSize() * frameSize()
        written += n / frameSize()
        return n
    }

    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) = take(size)

    @Implementation
    override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) = take(size)

    @Implementation
    override fun getPlaybackHeadPosition(): Int { advance(); return played.toInt() }

    @Implementation
    override fun flush() { written = 0; played = 0 }
}
