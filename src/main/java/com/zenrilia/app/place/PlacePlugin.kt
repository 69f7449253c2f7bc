package com.zenrilia.app.place

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.HandlerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

// Location plugin. locate() resolves at once with a cached fix younger than
// maxAgeMinutes; otherwise it asks providers one at a time (network first,
// fused on Android 12+, gps right away when network is unavailable or after
// ~6s otherwise) until timeoutSeconds have passed. With no fresh fix by then,
// a cached fix up to a day old is returned as "old"; else the call rejects.
@CapacitorPlugin(
  name = "Place",
  permissions = [Permission(
    alias = "location",
    strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION],
  )],
)
class PlacePlugin : Plugin() {
  // Whether locate() asked for permission this session; a refusal with no
  // rationale shown afterwards is reported as permanent.
  private var asked = false
  private val main = Handler(Looper.getMainLooper())

  private fun granted(p: String) =
    ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

  private fun anyGranted() =
    granted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
      granted(Manifest.permission.ACCESS_FINE_LOCATION)

  private fun locationManager() = context.getSystemService(LocationManager::class.java)

  @PluginMethod
  fun status(call: PluginCall) {
    call.resolve(
      JSObject()
        .put("permission", if (anyGranted()) "granted" else if (asked && !rationale()) "denied" else "prompt")
        .put("precise", granted(Manifest.permission.ACCESS_FINE_LOCATION))
        .put("enabled", runCatching { LocationManagerCompat.isLocationEnabled(locationManager()) }.getOrDefault(false)),
    )
  }

  private fun rationale(): Boolean {
    // With no activity the refusal is reported as permanent.
    val a = activity ?: return false
    return a.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
  }

  @PluginMethod
  fun locate(call: PluginCall) {
    if (anyGranted()) { find(call); return }
    asked = true
    requestPermissionForAlias("location", call, "afterPermission")
  }

  @PermissionCallback
  private fun afterPermission(call: PluginCall) {
    if (anyGranted()) { find(call); return }
    call.reject(
      "Location not allowed",
      "denied",
      JSObject().put("permanent", !rationale()),
    )
  }

  private fun find(call: PluginCall) {
    val lm = locationManager()
    // This rejects before the cache is read, so with location off even a fresh cached fix is not
    // returned.
    if (!LocationManagerCompat.isLocationEnabled(lm)) {
      call.reject("Location is off", "off"); return
    }
    // Fine permission only decides whether gps is used; coarse alone is
    // enough to resolve.
    val fineGranted = granted(Manifest.permission.ACCESS_FINE_LOCATION)
    val all = runCatching { lm.allProviders }.getOrDefault(emptyList())
    // Passive is never passed to ask(); it only feeds the cached fix below.
    val providers = listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER,
                           LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER)
      .filter { it in all && (it != LocationManager.GPS_PROVIDER || fineGranted) }
    // A cached fix younger than maxAgeMs resolves at once.
    val maxAgeMs = (call.getInt("maxAgeMinutes", 30) ?: 30) * 60_000L
    // Example: the default 40 gives a 40_000 ms deadline, counted from when the main thread runs
    // the post.
    val deadlineMs = (call.getInt("timeoutSeconds", 40) ?: 40) * 1000L
    // Providers that throw or have no fix are skipped; the newest fix by elapsed-realtime wins.
    val cache = providers.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
      .maxByOrNull { it.elapsedRealtimeNanos }
    if (cache != null && ageMs(cache) <= maxAgeMs) {
      call.resolve(result(cache, "recent")); return
    }
    var done = false
    // Tags this call's posts on the shared handler.
    val token = Any()
    // Cleanups for pending requests, run once the call is settled.
    val cancels = ArrayList<() -> Unit>()

    // Settles the call once: with the fix, else with the cached fix, else rejects.
    fun finish(fix: Location?, provider: String) {
      // Every callback and the deadline run on the main thread, so this flag alone makes late
      // fixes and the deadline no-ops once the call is settled.
      if (done) return
      done = true
      cancels.forEach { runCatching { it() } }
      // Clears this call's pending posts on the shared handler, the delayed gps start and the
      // deadline, so neither fires after settling; other calls still running keep theirs.
      main.removeCallbacksAndMessages(token)
      when {
        fix != null -> call.resolve(result(fix, provider))
        // With no fresh fix, a cached one is accepted up to a day old.
        cache != null && ageMs(cache) <= 24 * 60 * 60_000L -> call.resolve(result(cache, "old"))
        else -> call.reject("No position found", "timeout")
      }
    }

    fun ask(provider: String) {
      if (provider !in providers) return
      if (runCatching { !lm.isProviderEnabled(provider) }.getOrDefault(true)) return
      // A failing request is swallowed and leaves that provider silent; the deadline still settles
      // the call.
      runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val cs = CancellationSignal()
          cancels.add { cs.cancel() }
          lm.getCurrentLocation(provider, cs, ContextCompat.getMainExecutor(context)) { fix ->
            if (fix != null) finish(fix, provider)  // null = no fix; the deadline settles the call
          }
        } else {
          // One-shot listener, removed when the call settles.
          val l = object : LocationListener {
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(p: String, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
            // Only this callback matters; the others are required overrides on older APIs.
            override fun onLocationChanged(fix: Location) = finish(fix, provider)
          }
          cancels.add { lm.removeUpdates(l) }
          lm.requestSingleUpdate(provider, l, Looper.getMainLooper())
        }
      }
    }

    // Network first, fused on Android 12+, then gps.
    main.post {
      stage("network")
      ask(LocationManager.NETWORK_PROVIDER)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && LocationManager.FUSED_PROVIDER in providers)
        ask(LocationManager.FUSED_PROVIDER)
      // gps (fine permission only) starts at once when network is unavailable,
      // otherwise after 6s if nothing has arrived yet.
      if (fineGranted &&
        (LocationManager.NETWORK_PROVIDER !in providers ||
          runCatching { !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(true)))
      {
        stage("gps"); ask(LocationManager.GPS_PROVIDER)
      } else if (fineGranted && providers.contains(LocationManager.NETWORK_PROVIDER)) {
        HandlerCompat.postDelayed(main, {
          // Skipped if network, fused or the deadline already settled the call within 6s.
          if (!done) { stage("gps"); ask(LocationManager.GPS_PROVIDER) }
        }, token, 6_000L)
      }
      HandlerCompat.postDelayed(main, { finish(null, "") }, token, deadlineMs)
    }
  }

  // Reports the current locating stage to the JS side.
  private fun stage(s: String) {
    notifyListeners("locating", JSObject().put("stage", s))
  }

  /**
   * Both times use the boot-based elapsed clock, so wall-clock changes don't skew it; e.g.
   * 5_000_000_000 ns apart gives 5000 ms.
   */
  private fun ageMs(l: Location) =
    (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000L

  private fun result(l: Location, how: String) = JSObject()
    .put("lat", l.latitude)
    .put("lng", l.longitude)
    .put("accuracy", l.accuracy)
    .put("provider", l.provider ?: "")
    .put("how", how)
    .put("ageSeconds", ageMs(l) / 1000)

  @PluginMethod
  fun openLocationSettings(call: PluginCall) {
    // A missing settings screen is ignored; the call resolves either way.
    runCatching { activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
    call.resolve()
  }

  @PluginMethod
  fun openAppSettings(call: PluginCall) {
    runCatching {
      activity.startActivity(Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    }
    call.resolve()
  }
}
