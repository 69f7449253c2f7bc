/*
 * Drives the Adhan plugin through the host bridge and checks what it leaves behind in the shadowed
 * AlarmManager, NotificationManager and service log. Each test sends plugin calls, moves app time
 * with host.pass, then reads the armed alarm ids, the notifications on a channel or the plugin's
 * own getState answer. The cases cover arming and cancelling a plan, a notify alarm firing, a
 * recorded adhan playing to its end or being stopped, the fallback when the recording is missing,
 * and settings being saved.
 */
package com.zenrilia.app

import android.app.AlarmManager
import android.app.NotificationManager
import com.zenrilia.app.Fixtures.adhan
import com.zenrilia.app.Fixtures.alarm
import com.zenrilia.app.Fixtures.arr
import com.zenrilia.app.Fixtures.data
import com.zenrilia.app.Fixtures.obj
import com.zenrilia.app.adhan.AdhanService
import com.zenrilia.app.adhan.AlarmStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdhanTest : HostTest() {
    /**
     * Wraps the key-value pairs in a JSON options object and sends them to the named Adhan method,
     * returning the raw answer.
     */
    private fun call(method: String, vararg kv: Pair<String, Any?>) = host.call("Adhan", method, obj(*kv))
    private fun state() = call("getState").data()
    /**
     * Reads the "id" extra from each scheduled alarm's PendingIntent, with -1 when it is absent,
     * and sorts them so the checks do not depend on the order of arming.
     */
    private fun armed() = shadowOf(host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent.getIntExtra("id", -1) }.sorted()
    /**
     * Only notifications on the given channel are kept, so the prayer and adhan_playing channels
     * can be told apart.
     */
    private fun posted(channel: String) = host.app.getSystemService(NotificationManager::class.java)
        .activeNotifications.filter { it.notification.channelId == channel }

    @Test
    fun schedulesThePlanAndCancelsIt() {
        val day = 86_400_000L
        // Alarm 1 is 60 s ahead, alarm 2 is 60 s in the past and alarm 3 is three days ahead, past
        // the two-day horizon, so only alarm 1 should be armed.
        val r = call("setPlan", "alarms" to arr(alarm(1, 60_000), alarm(2, -60_000), alarm(3, 3 * day)), "horizonDays" to 2).data()
        assertEquals(1, r.getInt("scheduled"))
        // Exact alarms are expected to be unavailable in this setup, and the answer reports that.
        assertFalse(r.getBoolean("exact"))
        assertEquals(listOf(1), armed())
        // The answer counts 2, not 1, so a one-shot joins the existing plan instead of replacing
        // it.
        assertEquals(2, call("addOneShot", "alarm" to alarm(4, 120_000)).data().getInt("scheduled"))
        assertEquals(listOf(1, 4), armed())
        call("cancelAll")
        assertEquals(emptyList<Int>(), armed())
    }

    @Test
    fun anAlarmPostsThePrayerNotificationAndReArms() {
        // Both alarms use notify mode with no voice: the first is due in 1 s, the second in 60 s.
        call("setPlan", "alarms" to arr(alarm(1, 1000, "notify", null), alarm(2, 60_000, "notify", null)))
        // 1.5 s takes the clock past alarm 1 but not alarm 2.
        host.pass(1500)
        assertEquals("Asr 1", posted("prayer").single().notification.extras.getString("android.title"))
        // Once alarm 1 has fired it is no longer armed, while alarm 2 stays armed.
        assertEquals(listOf(2), armed())
    }

    @Test
    fun theAdhanPlaysAndStops() {
        // The id of the listener call is kept so the "adhan" events sent to it can be read
        // afterwards.
        val events = host.send("Adhan", "addListener", obj("eventName" to "adhan"))
        // Writes a 5 s recording, adds one-shot alarm 7 due in 500 ms and passes 600 ms, so the
        // adhan is already playing.
        host.adhan(seconds = 5.0, id = 7)
        assertTrue(host.log.any { it.optString("name") == ".adhan.AdhanService" && it.optString("service") == "started" })
        val s = state()
        assertEquals(7, s.getInt("id"))
        // At 8 kHz a 5.0 s fixture is 40,000 samples, which is reported as 5000 ms.
        assertEquals(5000, s.getInt("durationMs"))
        assertEquals("Asr 7", posted("adhan_playing").single().notification.extras.getString("android.title"))
        host.pass(1000)
        // Checked with >= because playback may have moved a little past the 1000 ms that was
        // passed.
        assertTrue(state().getInt("positionMs") >= 1000)
        // A volume change reaches the adhan that plays.
        call("setSettings", "volume" to 30)
        assertEquals(30, state().getInt("volume"))
        call("stop")
        // Stopping clears the playing flag and takes the playing notification down.
        assertFalse(state().getBoolean("playing"))
        assertTrue(posted("adhan_playing").isEmpty())
        // The event stream has to contain at least one playing=true state and end with
        // playing=false.
        assertTrue(host.answers(events).any { it.data().getBoolean("playing") })
        assertFalse(host.answers(events).last().data().getBoolean("playing"))
    }

    @Test
    fun theAdhanEndsWithItsRecording() {
        // A 2 s recording; passing 2.5 s more lets it play to the end.
        host.adhan(seconds = 2.0)
        host.pass(2500)
        assertEquals(null, AdhanService.current)
        assertTrue(host.log.any { it.optString("service") == "stopped" && it.getString("name") == ".adhan.AdhanService" })
    }

    @Test
    fun aMissingRecordingFallsBackToThePrayerNotification() {
        // The voice points to a file that is never written, so the recording cannot be played.
        call("addOneShot", "alarm" to alarm(5, 500, voice = "file:voices/none.wav"))
        host.pass(600)
        assertFalse(state().getBoolean("playing"))
        assertEquals("Asr 5", posted("prayer").single().notification.extras.getString("android.title"))
    }

    @Test
    fun keepsTheSettings() {
        // A volume of 150 is sent to check the clamp to 100, along with a localised word for
        // "stop".
        call("setSettings", "volume" to 150, "playInSilent" to true, "strings" to obj("stop" to "Stopp"))
        val store = AlarmStore(host.app)
        assertEquals(100, store.getVolume())
        assertTrue(store.getPlayInSilent())
        // The second argument is the default for a missing word; the saved "Stopp" takes its
        // place.
        assertEquals("Stopp", store.word("stop", "Stop"))
    }
}
