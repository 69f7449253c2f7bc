package com.zenrilia.app.adhan

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Schedules the stored plan on the device.
 *
 *  - alarms are pre-scheduled for a window ahead ([AlarmStore.getHorizonDays]);
 *  - when exact alarms are denied we fall back to non-exact ones, never to nothing.
 *
 * Scheduling is idempotent: reschedule cancels the previous set before arming the
 * new one, so no stale alarms are left behind.
 */
object AlarmScheduler {

  const val ACTION_FIRE = "com.zenrilia.app.ADHAN_ALARM"
  private const val TAG = "AdhanAlarm"

  /** True when exact alarms may be scheduled. */
  fun canExact(context: Context): Boolean {
    val am = context.getSystemService(AlarmManager::class.java)
    // Below Android 12 exact alarms need no permission.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
  }

  /**
   * The alarm id is the request code, so each id maps to one PendingIntent. The extra does not
   * take part in matching, so cancel finds the same intent that was armed.
   */
  private fun pending(context: Context, id: Int, extra: Int): PendingIntent? {
    val intent = Intent(context, AlarmReceiver::class.java)
      .setAction(ACTION_FIRE).putExtra("id", id)
    return PendingIntent.getBroadcast(
      context, id, intent, extra or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /** Replaces whatever was armed; returns how many alarms are now live. */
  @Synchronized
  fun reschedule(context: Context): Int {
    val store = AlarmStore(context)
    val am = context.getSystemService(AlarmManager::class.java)

    // Swap the set: drop the old, arm the new.
    for (id in store.getScheduledIds()) {
      // FLAG_NO_CREATE returns null when nothing is armed for this id, so those ids are skipped.
      val stale = pending(context, id, PendingIntent.FLAG_NO_CREATE) ?: continue
      am.cancel(stale)
      // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup for this id no longer
      // finds it.
      stale.cancel()
    }

    val now = System.currentTimeMillis()
    // For example, 14 days gives now + 1,209,600,000 ms. The Long literal keeps the product from
    // overflowing Int.
    val horizon = now + store.getHorizonDays() * 86_400_000L
    val exact = canExact(context)
    val armed = mutableSetOf<Int>()

    // Past alarms are dropped. One exactly at the horizon is kept.
    val live = store.plan().filter { it.at > now && it.at <= horizon }
    // Sorting before take keeps the earliest 400 when more fall inside the window.
    for (alarm in live.sortedBy { it.at }.take(MAX_ALARMS)) {
      val intent = pending(context, alarm.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: continue
      try {
        if (exact) {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.at, intent)
        } else {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.at, intent)
        }
        armed.add(alarm.id)
      } catch (e: SecurityException) {
        // Exact scheduling refused: arm a non-exact alarm instead.
        Log.w(TAG, "exact alarm refused, falling back", e)
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.at, intent)
        armed.add(alarm.id)
      }
    }

    // Only ids armed here are recorded. Those are what the next reschedule or cancelAll will
    // cancel.
    store.setScheduledIds(armed)
    Log.i(TAG, "scheduled ${armed.size} alarms (exact=$exact, window ${store.getHorizonDays()} days)")
    return armed.size
  }

  /** Cancels every armed alarm. */
  fun cancelAll(context: Context) {
    val store = AlarmStore(context)
    val am = context.getSystemService(AlarmManager::class.java)
    for (id in store.getScheduledIds()) {
      val intent = pending(context, id, PendingIntent.FLAG_NO_CREATE) ?: continue
      am.cancel(intent)
      intent.cancel()
    }
    store.setScheduledIds(emptySet())
  }

  /** Upper bound on the alarms armed at once. */
  private const val MAX_ALARMS = 400
}
