/*
 * Tests the adhan rules directly on AlarmStore, AlarmScheduler, AlarmReceiver and AdhanService,
 * without the plugin bridge. Alarms are built relative to the shadow clock and saved as a JSON
 * plan, and fire() sends the receiver a broadcast and runs the main looper. The cases cover the
 * JSON round trip, one-shot merging, corrupt stored data, the 400-alarm cap, rearming, exact
 * alarms, late alarms, silent mode, unknown actions, voice fallback and a volume change with
 * nothing playing.
 */
package com.zenrilia.app.adhan

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class AdhanRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AlarmStore(app)

    /**
     * Builds an alarm for the asr prayer due inMs from the shadow clock, with the other text
     * fields left empty.
     */
    private fun a(id: Int, inMs: Long, title: String = "t", voice: String? = "file:v.wav", mode: String = "adhan") =
        Alarm(id, ShadowSystem.currentTimeMillis() + inMs, "asr", mode, voice, title, "", "", "", "")
    /**
     * Serialises the alarms through toJson, the same path as a plan coming from the web app.
     */
    private fun plan(vararg alarms: Alarm) = store.setPlan(JSONArray(alarms.map { it.toJson() }))
    private fun armed() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private fun ids() = armed().map { shadowOf(it.operation).savedIntent.getIntExtra("id", -1) }.sorted()
    private fun posted() = app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification.channelId }
    /**
     * Broadcasts to the receiver with the given action and id, then idles the main looper so the
     * receiver has run before any checks.
     */
    private fun fire(id: Int, action: String = AlarmScheduler.ACTION_FIRE) {
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction(action).putExtra("id", id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun alarmJsonRoundTrip() {
        val a = a(1, 0, voice = null)
        assertEquals(a, Alarm.from(a.toJson()))
        // An empty voice string is read back as null.
        assertNull(Alarm.from(a(1, 0, voice = "").toJson()).voice)
    }

    @Test
    fun oneShotsAreReplacedByIdDroppedWhenOldAndLoseToThePlan() {
        store.addOneShot(a(5, 10_000, "first"))
        store.addOneShot(a(5, 20_000, "second"))
        // A second one-shot with id 5 replaces the first instead of being added.
        assertEquals(listOf("second"), store.plan().map { it.title })
        store.addOneShot(a(6, -61_000))
        store.addOneShot(a(7, 1000))
        // Id 6 is 61 s in the past and is dropped, while id 7 is kept.
        assertEquals(listOf(5, 7), store.plan().map { it.id })
        plan(a(5, 1000, "plan"))
        // When a plan alarm and a one-shot share id 5, the plan's alarm is the one found.
        assertEquals("plan", store.find(5)!!.title)
    }

    @Test
    fun unparseableJsonGivesAnEmptyPlanAndVolumeIsClamped() {
        // Writes text that is not valid JSON into the "plan" key of the "adhan_alarm" preferences.
        app.getSharedPreferences("adhan_alarm", 0).edit().putString("plan", "{not json").commit()
        assertEquals(emptyList<Alarm>(), store.plan())
        // Negative volume is clamped to 0.
        store.setVolume(-5)
        assertEquals(0, store.getVolume())
    }

    @Test
    fun keepsTheEarliest400() {
        // The 401 alarms are 1 s apart and given in reverse order, so keeping ids 1 to 400 shows
        // the cap picks the earliest by time, not the first in the list.
        plan(*(1..401).map { a(it, it * 1000L) }.reversed().toTypedArray())
        assertEquals(400, AlarmScheduler.reschedule(app))
        assertEquals((1..400).toList(), ids())
    }

    @Test
    fun reschedulingCancelsThePreviousSet() {
        plan(a(1, 60_000), a(2, 60_000))
        AlarmScheduler.reschedule(app)
        plan(a(3, 60_000))
        AlarmScheduler.reschedule(app)
        // The second reschedule cancels alarms 1 and 2 instead of adding to them.
        assertEquals(listOf(3), ids())
    }

    @Test
    fun exactOnlyWhenAllowed() {
        plan(a(1, 60_000))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AlarmScheduler.reschedule(app)
        // Exact alarms are used only when the system allows them.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, armed().single().windowLengthMs)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmScheduler.reschedule(app)
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, armed().single().windowLengthMs)
    }

    @Test
    fun anAlarmOverTenMinutesLateIsSkipped() {
        // The alarm is 11 minutes late, past the ten-minute limit, so firing it posts nothing.
        plan(a(1, -11 * 60_000, mode = "notify"))
        fire(1)
        assertEquals(emptyList<String>(), posted())
    }

    @Test
    fun silentModePostsTheNotificationUnlessPlayInSilent() {
        plan(a(1, 0))
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        fire(1)
        // In silent mode the prayer notification is posted and no service is started.
        assertEquals(listOf("prayer"), posted())
        assertNull(shadowOf(app).nextStartedService)
        store.setPlayInSilent(true)
        fire(1)
        // With playInSilent set, the same alarm starts AdhanService.
        assertEquals(AdhanService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun anotherActionIsIgnored() {
        plan(a(1, 60_000))
        fire(1, "other")
        // The receiver re-arms on another thread, so waiting 300 ms gives it time to show that the
        // unknown action armed nothing.
        Thread.sleep(300)
        assertEquals(emptyList<Int>(), ids())
        fire(1)
        // The receiver re-arms on its own thread.
        repeat(50) { if (ids().isEmpty()) Thread.sleep(20) }
        assertEquals(listOf(1), ids())
    }

    @Test
    fun noOrAnUnknownVoiceFallsBackToThePrayerNotification() {
        // One alarm has no voice and the other an http URL that cannot be played; both must fall
        // back.
        for ((id, voice) in listOf(1 to null, 2 to "http://example.org/a.mp3")) {
            plan(a(id, 0, title = "v$id", voice = voice))
            // Starts AdhanService for the alarm's id with a play intent.
            val s = Robolectric.buildService(AdhanService::class.java, AdhanService.playIntent(app, id)).create().startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(AdhanService.current)
            // The service must have stopped itself after posting the fallback notification.
            assertTrue(shadowOf(s.get()).isStoppedBySelf)
        }
        assertEquals(listOf("prayer", "prayer"), posted())
    }

    @Test
    fun aVolumeChangeWithNothingPlayingStopsTheService() {
        // A volume intent with no adhan playing makes the service stop itself.
        val s = Robolectric.buildService(AdhanService::class.java, AdhanService.volumeIntent(app, 50)).create().startCommand(0, 1)
        assertTrue(shadowOf(s.get()).isStoppedBySelf)
    }
}
