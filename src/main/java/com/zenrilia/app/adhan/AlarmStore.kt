package com.zenrilia.app.adhan

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single shared store for the adhan plan, its settings and the sync
 * configuration, kept in shared preferences so receivers can read it
 * without any UI running.
 */
class AlarmStore(context: Context) {

  /**
   * The application context lets every instance share one preferences file without holding an
   * activity.
   */
  private val prefs = context.applicationContext
    .getSharedPreferences("adhan_alarm", Context.MODE_PRIVATE)

  // ── the plan and the one-shot alarms ──────────────────────────

  fun plan(): List<Alarm> = list("plan") + list("oneshots")

  fun setPlan(alarms: JSONArray) {
    prefs.edit().putString("plan", alarms.toString()).apply()
  }

  fun addOneShot(a: Alarm) {
    val now = System.currentTimeMillis()
    // One-shots more than a minute old are dropped, and one with the same id is replaced, not
    // duplicated.
    val kept = list("oneshots").filter { it.at > now - 60_000 && it.id != a.id }
    val merged = kept + a
    prefs.edit()
      .putString("oneshots", JSONArray(merged.map { it.toJson() }).toString())
      .apply()
  }

  /**
   * Plan entries come before one-shots, so on a duplicate id the plan alarm wins.
   */
  fun find(id: Int): Alarm? = plan().firstOrNull { it.id == id }

  private fun list(key: String): List<Alarm> {
    // Unparseable JSON or any bad entry makes the whole list empty, not partial.
    val raw = prefs.getString(key, null) ?: return emptyList()
    return runCatching {
      val arr = JSONArray(raw)
      (0 until arr.length()).map { Alarm.from(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())
  }

  // ── the scheduling window ─────────────────────────────────────

  /** Ids currently armed in AlarmManager — so a changed plan can cancel old ones. */
  fun getScheduledIds(): Set<Int> {
    // An empty string splits to one empty piece, which toIntOrNull rejects, so the result is an
    // empty set.
    val raw = prefs.getString("scheduled", "")!!
    return raw.split(',').mapNotNull { it.toIntOrNull() }.toSet()
  }

  fun setScheduledIds(ids: Set<Int>) =
    prefs.edit().putString("scheduled", ids.joinToString(",")).apply()

  /** How far ahead alarms are pre-scheduled. */
  fun getHorizonDays(): Int = prefs.getInt("horizon", 14)
  fun setHorizonDays(d: Int) = prefs.edit().putInt("horizon", d).apply()

  fun getVolume(): Int = prefs.getInt("volume", 80)
  /**
   * Volume is clamped to 0–100 on write. The default of 80 applies when nothing is stored.
   */
  fun setVolume(v: Int) = prefs.edit().putInt("volume", v.coerceIn(0, 100)).apply()

  fun getPlayInSilent(): Boolean = prefs.getBoolean("silent", false)
  fun setPlayInSilent(v: Boolean) = prefs.edit().putBoolean("silent", v).apply()

  // ── localized strings ─────────────────────────────────────────

  fun strings(): JSONObject = runCatching {
    // Stored text that fails to parse gives an empty object, so word() returns its fallback.
    JSONObject(prefs.getString("strings", "{}")!!)
  }.getOrDefault(JSONObject())

  fun setStrings(o: JSONObject) =
    prefs.edit().putString("strings", o.toString()).apply()

  /** A localized string, or the fallback when none is stored or it is empty. */
  fun word(key: String, fallback: String): String =
    strings().optString(key, fallback).ifEmpty { fallback }

  // ── sync configuration ────────────────────────────────────────

  fun syncConfig(): JSONObject? =
    prefs.getString("sync", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

  fun setSyncConfig(o: JSONObject) =
    prefs.edit().putString("sync", o.toString()).apply()

  // ── cached app data and announcements ─────────────────────────

  fun cache(key: String): String? = prefs.getString("cache:$key", null)

  /**
   * A null value removes the cache entry.
   */
  fun setCache(key: String, value: String?) =
    prefs.edit().putString("cache:$key", value).apply()

  /** Ids of announcements already shown. */
  fun seenAnnouncements(): MutableSet<String> =
    prefs.getStringSet("seen", emptySet())!!.toMutableSet()

  fun setSeenAnnouncements(v: Set<String>) =
    prefs.edit().putStringSet("seen", v).apply()
}
