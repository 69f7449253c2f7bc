package com.zenrilia.app.adhan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Fires when an alarm's moment arrives, plays nothing itself (it only starts the
 * service or posts a notification) and re-arms the schedule.
 */
class AlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts with any other action are ignored and do not reschedule.
    if (intent.action != AlarmScheduler.ACTION_FIRE) return
    // A missing id gives -1, which find() normally misses. Nothing is shown then, but the schedule
    // is still re-armed below.
    val id = intent.getIntExtra("id", -1)
    val store = AlarmStore(context)
    val alarm = store.find(id)
    Log.i("AdhanAlarm", "alarm $id fired: ${alarm?.prayer} ${alarm?.mode}")

    // Alarms delivered more than ten minutes late are skipped.
    if (alarm != null && System.currentTimeMillis() - alarm.at < 10 * 60 * 1000L) {
      val am = context.getSystemService(AudioManager::class.java)
      // Vibrate mode counts as silenced, as well as silent mode.
      val silent = am.ringerMode != AudioManager.RINGER_MODE_NORMAL
      // The adhan plays only when a voice is set and the phone is not silenced,
      // unless playing in silent mode is enabled.
      val allowed = alarm.mode == "adhan" && alarm.voice != null &&
        (!silent || store.getPlayInSilent())

      if (allowed) {
        try {
          ContextCompat.startForegroundService(context, AdhanService.playIntent(context, alarm.id))
        } catch (e: Exception) {
          // Never lose the prayer outright: fall back to a notification.
          Log.w("AdhanAlarm", "could not start the adhan service", e)
          Notifications.prayer(context, alarm, true)
        }
      } else {
        Notifications.prayer(context, alarm, alarm.mode == "adhan")
      }
    }

    // goAsync keeps the receiver alive while reschedule runs off the main thread. Finishing in
    // finally releases it even if rescheduling throws.
    val pending = goAsync()
    Thread {
      try {
        AlarmScheduler.reschedule(context)
      } finally {
        pending.finish()
      }
    }.start()
  }
}
