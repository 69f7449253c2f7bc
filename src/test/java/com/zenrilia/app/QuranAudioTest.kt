/*
 * Controls the QuranAudio plugin through the host bridge: queue playback, transport, repeat and
 * speed, the sleep timer, events, clamping and the hold while an adhan plays. Playback starts
 * asynchronously, so checks that need it wait with host.until, which passes app time in 100 ms
 * steps until the condition holds. Every item is a 10 s WAV served by the local fixture server.
 * The last two tests start an adhan with host.adhan and check that the plugin and a system media
 * controller cannot start playback while it runs.
 */
package com.zenrilia.app

import com.zenrilia.app.Fixtures.arr
import com.zenrilia.app.Fixtures.data
import com.zenrilia.app.Fixtures.item
import com.zenrilia.app.Fixtures.obj
import com.zenrilia.app.Fixtures.adhan
import com.zenrilia.app.Fixtures.until
import android.content.ComponentName
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.zenrilia.app.audio.AudioCore
import com.zenrilia.app.audio.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuranAudioTest : HostTest() {

    private fun call(method: String, vararg kv: Pair<String, Any?>) = host.call("QuranAudio", method, obj(*kv))
    private fun state() = call("getState").data()
    private fun playing() = state().getBoolean("playing")
    /**
     * Queues two 10 s items, "1:1" and "1:2", under queue id "q"; extra pairs go in after those
     * defaults, so a repeated key overrides them.
     */
    private fun play(vararg kv: Pair<String, Any?>) =
        call("play", "items" to arr(item("1:1"), item("1:2")), "queueId" to "q", *kv).data()

    @Test
    fun playsAQueue() {
        // The whole answer is compared, so an unexpected extra key would fail the test as well.
        assertEquals(obj("started" to true, "reason" to null).toString(), play().toString())
        assertTrue(host.until { playing() })
        val s = state()
        assertEquals("1:1", s.getString("key"))
        assertEquals(2, s.getInt("count"))
        assertEquals("q", s.getString("queueId"))
    }

    @Test
    fun transport() {
        play()
        assertTrue(host.until { playing() })
        call("pause")
        // Checked without waiting, so pause has to take effect before the call answers.
        assertFalse(playing())
        call("resume")
        assertTrue(host.until { playing() })
        call("seek", "positionMs" to 1500)
        // Checked with >= because time may have passed since the seek.
        assertTrue(state().getLong("positionMs") >= 1500)
        call("next")
        assertEquals(1, state().getInt("index"))
        call("previous")
        assertEquals(0, state().getInt("index"))
        call("skipTo", "index" to 1)
        assertEquals("1:2", state().getString("key"))
        call("stop")
        // Stopping empties the queue instead of just pausing it.
        assertEquals(0, state().getInt("count"))
    }

    @Test
    fun repeatAndSpeed() {
        play()
        call("setRepeat", "repeat" to "all")
        call("setSpeed", "speed" to 1.5)
        val s = state()
        assertEquals("all", s.getString("repeat"))
        assertEquals(1.5, s.getDouble("speed"), 0.001)
    }

    @Test
    fun sleepTimerPausesAtTheDeadlineAndAtTheEndOfTheItem() {
        play()
        // 0.01 min is 600 ms, so passing 1000 ms is past the deadline.
        call("setSleep", "minutes" to 0.01)
        host.pass(1000)
        assertFalse(playing())
        // When the timer fires it pauses playback and clears sleepAt.
        assertTrue(state().isNull("sleepAt"))
        call("resume")
        assertTrue(host.until { playing() })
        call("setSleep", "endOfItem" to true)
        // Reads the player inside PlaybackService directly, because the wait is for the end of the
        // item, not for a plugin state.
        assertTrue(host.until { !PlaybackService.instance!!.exo.isPlaying })
        // The item ended: paused, and the queue moved on to the next one.
        assertEquals(1, state().getInt("index"))
        // The end-of-item timer is used up once it has fired.
        assertFalse(state().getBoolean("sleepEndOfItem"))
    }

    @Test
    fun stateAndPositionEvents() {
        val states = host.send("QuranAudio", "addListener", obj("eventName" to "state"))
        val positions = host.send("QuranAudio", "addListener", obj("eventName" to "position"))
        play()
        // Waits until a position event reports progress past 0; by then a state event with
        // playing=true should have been sent as well.
        assertTrue(host.until { host.answers(positions).any { it.data().getLong("positionMs") > 0 } })
        assertTrue(host.answers(states).any { it.data().optBoolean("playing") })
    }

    @Test
    fun clampsTheStartIndexAndTheSpeed() {
        // Index 7 is past the last of two items, so it becomes 1; speed 3 becomes the upper bound
        // of 2.0.
        play("index" to 7, "speed" to 3)
        assertEquals(1, state().getInt("index"))
        assertEquals(2.0, state().getDouble("speed"), 0.001)
        call("setSpeed", "speed" to 0.1)
        // 0.1 is raised to the lower bound of 0.5.
        assertEquals(0.5, state().getDouble("speed"), 0.001)
        // An empty item list is refused with an error instead of starting an empty queue.
        assertEquals("no items", call("play", "items" to arr()).getJSONObject("error").getString("message"))
    }

    @Test
    fun previousRestartsTheItemPastThreeSeconds() {
        // Starts item 1 at 2000 ms; 200 ms later it is still under 3 s, so "previous" moves back
        // to item 0.
        play("index" to 1, "positionMs" to 2000)
        host.pass(200)
        call("previous")
        assertEquals(0, state().getInt("index"))
        // At 4000 ms and above, "previous" restarts item 1 instead, bringing the position under
        // 1000 ms.
        call("skipTo", "index" to 1, "positionMs" to 4000)
        host.pass(200)
        call("previous")
        val s = state()
        assertEquals(1, s.getInt("index"))
        assertTrue(s.getLong("positionMs") < 1000)
    }

    @Test
    fun aSystemControllerPlaysThroughTheSessionButNotDuringTheAdhan() {
        play("autoplay" to false)
        // Connects a MediaController to the PlaybackService session, as a system surface would.
        val future = MediaController.Builder(host.app, SessionToken(host.app, ComponentName(host.app, PlaybackService::class.java))).buildAsync()
        // Lets the main thread run so the async build finishes before get() is called.
        host.settle()
        val controller = future.get()
        controller.play()
        assertTrue(host.until { playing() })
        // The adhan starting pauses the Quran audio.
        host.adhan()
        assertFalse(playing())
        // A play command from the controller during the adhan must not start playback, even after
        // 300 ms.
        controller.play()
        host.pass(300)
        assertFalse(playing())
        controller.release()
    }

    @Test
    fun playIsHeldAndResumeRefusedWhileTheAdhanPlays() {
        host.adhan()
        // Play is held during the adhan: it answers started=false with reason "adhan", and nothing
        // plays afterwards.
        assertEquals(obj("started" to false, "reason" to "adhan").toString(), play().toString())
        host.pass(300)
        assertFalse(playing())
        // Resume, unlike play, fails outright with the "adhan" error code.
        assertEquals("adhan", call("resume").getJSONObject("error").getString("code"))
    }
}
