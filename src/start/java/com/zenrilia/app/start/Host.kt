package com.zenrilia.app.start

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.location.LocationManager
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import com.zenrilia.app.MainActivity
import com.zenrilia.app.audio.AudioCore
import com.zenrilia.app.audio.PlaybackService
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/**
 * The phone's part around the app under Robolectric: starts MainActivity as Android does, plays the
 * page (messages through Capacitor's bridge), runs the services the app starts, lets app time pass,
 * and reports what the app shows or hands to the system, one JSON object each, to [out].
 */
class Host(val out: (JSONObject) -> Unit = { println(it) }) {
    val app = RuntimeEnvironment.getApplication()
    val activity: ActivityController<MainActivity>
    val bridge: Bridge
    /** Every line reported so far, in order. */
    val log = ArrayList<JSONObject>()
    private val page: MessageHandler
    private val main = shadowOf(Looper.getMainLooper())
    private val plugins: Looper
    private val services = LinkedHashMap<ComponentName, ServiceController<out Service>>()
    private val notifications = HashMap<String, Notification>()
    private var startId = 0
    private var callbacks = 0
    private var permissionRequest: Any? = null

    init {
        // A service the app binds (MediaController to PlaybackService) is created and bound then.
        System.setProperty("robolectric.bindRealServices", "true")
        ShadowAlarmManager.setAutoSchedule(true)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "130.0.6723.58"
        })
        MediaData.install()
        // Location is on with its network provider, as on a phone.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The phone is online: a validated internet connection, as downloads ask for.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        bridge = activity.get().bridge
        plugins = (Bridge::class.java.getDeclaredField("handlerThread")
            .apply { isAccessible = true }.get(bridge) as HandlerThread).looper
        page = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, success: PluginResult?, error: PluginResult?) {
                val o = JSONObject().put("callbackId", call.callbackId).put("pluginId", call.pluginId)
                    .put("methodName", call.methodName).put("success", error == null)
                if (error != null) o.put("error", JSONObject(error.toString()))
                else if (success != null) o.put("data", JSONObject(success.toString()))
                report(o)
                super.sendResponseMessage(call, success, error)
            }
        }
        settle()
    }

    private fun report(o: JSONObject) { log.add(o); out(o) }

    /** A message exactly as the page sends it through the bridge. */
    fun send(message: JSONObject) {
        page.postMessage(message.toString())
        settle()
    }

    /** Sends a plugin call as the page does; returns its callback id. */
    fun send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "t${++callbacks}"
        send(JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options))
        return id
    }

    /** Sends a plugin call and returns the bridge's first answer to it (waiting for it a while). */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = send(plugin, method, options)
        repeat(100) { answers(id).firstOrNull()?.let { return it }; settle() }
        error("no answer to $plugin.$method")
    }

    /** Every answer sent so far for [callbackId], events of a listener included. */
    fun answers(callbackId: String) = log.filter { it.optString("callbackId") == callbackId }

    /** One line of the input file: a bridge message or a host line. */
    fun line(o: JSONObject) {
        when (o.optString("host")) {
            "" -> send(o)
            "wait" -> pass(o.getLong("ms"))
            "clock" -> clock(o.getLong("epochMs"))
            "grant" -> grant(o.getJSONArray("permissions").let { a -> List(a.length()) { a.getString(it) } })
            "location" -> if (o.has("enabled")) locationEnabled(o.getBoolean("enabled"))
                else location(o.getString("provider"), o.getDouble("lat"), o.getDouble("lng"), o.optDouble("accuracy", 20.0).toFloat())
            "push" -> push(File(o.getString("from")), o.getString("to"))
            "page" -> page(o.getString("message"), o.optString("origin").ifEmpty { null })
            "link" -> link(o.getString("url"))
            "fail" -> fail(o.getString("url"), o.optInt("code", -2))
            "keyboard" -> keyboard(o.getInt("px"))
            "show" -> show()
            else -> error("unknown host line $o")
        }
    }

    /** Runs what is due now, on the main thread, the plugin thread and the player, until all is quiet. */
    fun settle() {
        var quiet = 0
        while (quiet < 3) {
            if (step()) quiet = 0 else { quiet++; Thread.sleep(10) }
        }
    }

    private fun step(): Boolean {
        // The plugin thread ends with the activity.
        runCatching { shadowOf(plugins).idle() }
        PlaybackService.instance?.let { shadowOf(it.exo.playbackLooper).idle() }
        val busy = !main.isIdle
        main.idle()
        val started = services()
        watch()
        return busy || started
    }

    /** App time passes: due work runs, alarms fire, the player plays. */
    fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        settle()
        while (SystemClock.uptimeMillis() < end) {
            val now = SystemClock.uptimeMillis()
            val next = main.nextScheduledTaskTime.toMillis().takeIf { it > now } ?: end
            // While audio plays or downloads run, time passes in small steps so their threads keep up.
            val exo = PlaybackService.instance?.exo
            val busy = exo?.isLoading == true || exo?.isPlaying == true || AudioCore.downloads(app).currentDownloads.isNotEmpty()
            main.idleFor(Duration.ofMillis(minOf(end, next, if (busy) now + 20 else end) - now))
            if (busy) { Thread.sleep(1); step() } else settle()
        }
        settle()
    }

    /** Sets the wall clock (forward only: the app's clocks move together). */
    fun clock(epochMs: Long) {
        SystemClock.setCurrentTimeMillis(epochMs)
        settle()
    }

    /** Grants permissions, and answers a pending request of the app with them. */
    fun grant(permissions: List<String>) {
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        // The phone's "Alarms & reminders" setting.
        if (Manifest.permission.SCHEDULE_EXACT_ALARM in permissions) ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val a = activity.get()
        val req = shadowOf(a).lastRequestedPermission
        if (req != null && req !== permissionRequest) {
            permissionRequest = req
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                req.requestedPermissions.map {
                    if (a.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PackageManager.PERMISSION_GRANTED
                    else PackageManager.PERMISSION_DENIED
                }.toIntArray())
        }
        settle()
    }

    fun location(provider: String, lat: Double, lng: Double, accuracy: Float) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(provider, true)
        lm.simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        settle()
    }

    fun locationEnabled(on: Boolean) {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)
        settle()
    }

    /** A file put on the phone, under the app's files dir. */
    fun push(from: File, to: String) {
        from.copyTo(File(app.filesDir, to), overwrite = true)
    }

    /** SiteView's child web view, once opened. */
    fun child(): WebView? = (bridge.webView.parent as ViewGroup).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.firstOrNull { it is WebView && it !== bridge.webView } as WebView?
    }

    /**
     * The page in the child, or a frame of [origin] that it embeds, posts a message through the bridge
     * that SiteView exposed: a message listener reaches the frames that its origin rules allow, a
     * JavaScript interface every frame.
     */
    fun page(message: String, origin: String? = null) {
        val w = child() ?: error("no page is open")
        val from = origin ?: Uri.parse(w.url).let { "${it.scheme}://${it.authority}" }
        if (!(shadowOf(w) as WebViewShadow).postMessage("ZenriLiaApp", from, origin == null, message)) {
            val bridgeObject = shadowOf(w).getJavascriptInterface("ZenriLiaApp")
            bridgeObject.javaClass.getDeclaredMethod("postMessage", String::class.java)
                .apply { isAccessible = true }.invoke(bridgeObject, message)
        }
        settle()
    }

    /** The page in the child follows a link: its WebViewClient decides, else the child loads it, as a WebView does. */
    fun link(url: String) {
        val w = child() ?: error("no page is open")
        if (!shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, request(url))) w.loadUrl(url)
        settle()
    }

    /** The child's main-frame load of [url] fails with a WebViewClient error [code]. */
    fun fail(url: String, code: Int) {
        val w = child() ?: error("no page is open")
        shadowOf(w).webViewClient.onReceivedError(w, request(url), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error $code"
        })
        settle()
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The keyboard opens with a bottom inset of [px] (0 closes it): the system dispatches the window's insets. */
    fun keyboard(px: Int) {
        ViewCompat.dispatchApplyWindowInsets(activity.get().window.decorView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, px)).build())
        settle()
    }

    /** Closes the app as Android does when the task goes: the activity, then the services it started. */
    fun close() {
        activity.pause().stop().destroy()
        settle()
        for ((cn, c) in services.entries.toList()) { services.remove(cn); destroy(cn, c) }
        settle()
    }

    /** Reports the alarms armed in AlarmManager and the SiteView child. */
    fun show() {
        val alarms = JSONArray()
        for (a in shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms) {
            alarms.put(JSONObject().put("at", a.triggerAtTime)
                .put("id", a.operation?.let { shadowOf(it).savedIntent.getIntExtra("id", -1) }))
        }
        val o = JSONObject().put("show", "alarms").put("alarms", alarms)
        child()?.let { w ->
            val lp = w.layoutParams as ViewGroup.MarginLayoutParams
            o.put("siteView", JSONObject().put("url", w.url).put("visible", w.visibility == android.view.View.VISIBLE)
                .put("top", lp.topMargin).put("bottom", lp.bottomMargin))
        }
        report(o)
    }

    /** Starts (or hands the intent to) each service the app started; destroys those that stopped. */
    private fun services(): Boolean {
        val shadowApp = shadowOf(app)
        var any = false
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            any = true
            val cn = intent.component ?: continue
            report(JSONObject().put("service", "started").put("name", cn.shortClassName).put("action", intent.action))
            // A bound PlaybackService is the one that Robolectric created on binding.
            val live = services[cn]?.get() ?: PlaybackService.instance?.takeIf { it.javaClass.name == cn.className }
            if (live != null) live.onStartCommand(intent, 0, ++startId)
            else {
                @Suppress("UNCHECKED_CAST")
                val c = Robolectric.buildService(Class.forName(cn.className) as Class<Service>, intent)
                services[cn] = c.create().startCommand(0, ++startId)
            }
        }
        while (true) {
            val cn = shadowApp.nextStoppedService?.component ?: break
            services.remove(cn)?.let { destroy(cn, it); any = true }
        }
        for ((cn, c) in services.entries.toList()) {
            // stopSelf and stopSelfResult both mark the service stopped by itself.
            if (shadowOf(c.get()).isStoppedBySelf) { services.remove(cn); destroy(cn, c); any = true }
        }
        return any
    }

    private fun destroy(cn: ComponentName, c: ServiceController<out Service>) {
        c.destroy()
        report(JSONObject().put("service", "stopped").put("name", cn.shortClassName))
    }

    /** Reports notifications posted or cancelled and activities started. */
    private fun watch() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val now = nm.activeNotifications.associateBy({ "${it.tag}:${it.id}" }, { it.notification })
        for ((k, n) in now) if (notifications[k] !== n) {
            report(JSONObject().put("notification", "posted").put("id", k).put("channel", n.channelId)
                .put("title", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
                .put("text", n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()))
        }
        for (k in notifications.keys - now.keys) report(JSONObject().put("notification", "cancelled").put("id", k))
        notifications.clear(); notifications.putAll(now)
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            report(JSONObject().put("activity", "started").put("intent", intent(i)))
        }
    }

    private fun intent(i: Intent): JSONObject = JSONObject().put("action", i.action).put("data", i.dataString)
        .put("type", i.type).put("extras", i.extras?.let { extras(it) })

    private fun extras(b: Bundle): JSONObject = JSONObject().also { o ->
        @Suppress("DEPRECATION")
        for (k in b.keySet()) o.put(k, b.get(k).let { if (it is Intent) intent(it) else it?.toString() })
    }
}
