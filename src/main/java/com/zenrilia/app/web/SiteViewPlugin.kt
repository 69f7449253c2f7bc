package com.zenrilia.app.web

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.Intent

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Native web view for the PWA (SiteView). It runs on top of the Capacitor webview,
 * so the page's browser APIs work: IndexedDB / localStorage / Service Worker /
 * cookies — with its own web storage for its own origin.
 *
 * The plugin places and shows one persistent native WebView and carries
 * size/visibility and calls from TS. Messages the page sends to its parent
 * (`parent.postMessage(...)`) are delivered through the native bridge instead
 * of a real parent.
 */
@CapacitorPlugin(name = "SiteView")
class SiteViewPlugin : Plugin() {

    private var web: WebView? = null
    private val main = Handler(Looper.getMainLooper())

    // Frame in px, converted from the dp values sent by the TS side.
    private var topPx = 0
    private var bottomPx = 0
    private var visible = false

    // Host allowlist (from the last open()) — who may load inside / is external.
    private var hosts: Set<String> = emptySet()
    private var failedUrl: String? = null
    private var script: ScriptHandler? = null

    // Replaces window.parent with an object whose postMessage forwards the
    // message (as a string) to the native bridge.
    private val BRIDGE_JS =
        "(function(){if(window.__asApp||!window.ZenriLiaApp)return;" +
        "window.__asApp=1;\n" + "var bridge=window.ZenriLiaApp;" +
        "try{window.parent={postMessage:function(m){try{bridge.postMessage(typeof m==='string'?m:JSON.stringify(m))}catch(e){}}};" +
        "}catch(e){}})();"

    /**
     * A weak reference lets the static onInsets() reach the plugin without keeping it alive.
     */
    override fun load() { self = WeakReference(this) }

    /** Flush cookies to persistent storage when the app pauses. */
    override fun handleOnPause() {
        super.handleOnPause()
        try { CookieManager.getInstance().flush() } catch (e: Throwable) {}
    }

    /**
     * The result truncates toward zero. For example, 10.5dp at density 2.625 gives 27.56, which
     * becomes 27px.
     */
    private fun dp(v: Double): Int = (v * context.resources.displayMetrics.density).toInt()

    /** Create (once) the child WebView as a sibling of the Capacitor webview. */
    private fun ensure(): WebView {
        web?.let { return it }

        val parent: WebView = bridge.webView

        val w = WebView(activity)
        // Paint the child with the app's cream background.
        w.setBackgroundColor(Color.parseColor("#F3F4EF"))

        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The same user agent as the Capacitor webview is reused.
            userAgentString = parent.settings.userAgentString
            // no window.open / new windows — the child navigates in place.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
        // Cookies, including third-party ones.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)

        bind(w)

        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Returning false lets the child load the URL itself; returning true cancels it
                // here.
                if (u.inside()) return false           // allowlisted → load in place
                u.outside(); return true               // external → system browser
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Clearing this sets reload() back to a plain reload once a new page starts.
                failedUrl = null
                state(loading = true)
            }
            override fun onPageFinished(view: WebView, url: String?) {
                // Fallback only when document-start scripts are unavailable
                // (older WebViews); the `__asApp` guard keeps it from running twice.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    view.evaluateJavascript(BRIDGE_JS, null)
                }
                try { CookieManager.getInstance().flush() } catch (e: Throwable) {} // don't strand fresh cookies in RAM
                state(loading = false)
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Only main-frame errors are reported; failed subresources are ignored.
                if (!req.isForMainFrame) return
                failedUrl = req.url.toString()
                notifyListeners("failed", JSObject()
                    .put("url", failedUrl)
                    .put("offline", true)
                    .put("code", err.errorCode))
            }
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) = state(null)
        }
        w.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) = state(null)
            override fun onProgressChanged(view: WebView, p: Int) = state(loading = p < 100, progress = p)
        }

        // Add the view next to the Capacitor webview, hidden; layout() sets its frame via margins.
        (parent.parent as ViewGroup).let { group ->
            val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The view stays GONE until layout() runs with visible set.
            w.visibility = View.GONE
            group.addView(w, lp)
        }
        web = w
        return w
    }

    /**
     * Expose the bridge and inject the `parent.postMessage` bridge at document start for the allowed
     * origins (all origins when no hosts are set), in place of an earlier allowlist's. onPageFinished
     * is the fallback for engines where document-start scripts are missing; where message listeners
     * are missing, the bridge is a JavaScript interface, which every frame reaches.
     */
    private fun bind(w: WebView) {
        val origins = hosts.flatMap { setOf("https://$it", "http://$it") }.toSet().ifEmpty { setOf("*") }
        val bridge = Bridge()
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(w, "ZenriLiaApp")
            WebViewCompat.addWebMessageListener(w, "ZenriLiaApp", origins) { _, m, _, _, _ -> m.data?.let { bridge.postMessage(it) } }
        } else w.addJavascriptInterface(bridge, "ZenriLiaApp")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                script?.remove()
                script = WebViewCompat.addDocumentStartJavaScript(w, BRIDGE_JS, origins)
            } catch (e: Throwable) {}
        }
    }

    /** Apply the stored frame to the view's layout (margins define the native rect). */
    private fun layout() {
        val w = web ?: return
        val lp = w.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // While the keyboard is open, keep the bottom edge above it.
        val effectiveBottom = Math.max(bottomPx, imeBottomPx)
        // Assigning layoutParams requests a new layout, so it is skipped when both margins are
        // unchanged.
        if (lp.topMargin != topPx || lp.bottomMargin != effectiveBottom) {
            lp.topMargin = topPx
            lp.bottomMargin = effectiveBottom
            w.layoutParams = lp
        }
        w.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Notify the parent of the child's navigation/load state. */
    private fun state(loading: Boolean?, progress: Int? = null) {
        val w = web ?: return
        val o = JSObject()
            .put("url", w.url ?: "")
            .put("title", w.title ?: "")
            .put("canGoBack", w.canGoBack())
        // Callers passing null leave out the loading key, so listeners can keep their last known
        // value.
        if (loading != null) o.put("loading", loading)
        if (progress != null) o.put("progress", progress)
        o.put("visible", visible)
        notifyListeners("state", o)
    }

    /** Open/navigate the child to a URL and reveal it with a frame. */
    @PluginMethod
    @Throws(JSONException::class)
    fun open(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("url missing")
        val top = call.getDouble("top") ?: 0.0
        val bottom = call.getDouble("bottom") ?: 0.0
        // This replaces the whole allowlist on every open(). With no hosts given, inside() is
        // false for every URL, so each link click is sent to the system browser.
        val list = call.getArray("hosts")?.toList<String>() ?: emptyList()
        val reload = call.getBoolean("reload", false) == true

        // Every WebView access runs on the main looper, and the call resolves only after that work
        // is done.
        main.post {
            val rebind = web != null && hosts != list.toSet()
            hosts = list.toSet()
            val w = ensure()
            if (rebind) bind(w)
            topPx = dp(top); bottomPx = dp(bottom); visible = true
            layout()
            // w.url is null before the first load. An unchanged URL is not reloaded unless reload
            // is true.
            if (reload || w.url == null || w.url != url) w.loadUrl(url)
            w.bringToFront()
            state(null)
            call.resolve()
        }
    }

    @PluginMethod
    fun frame(call: PluginCall) {
        val top = call.getDouble("top")
        val bottom = call.getDouble("bottom")
        main.post {
            if (top != null) topPx = dp(top)
            if (bottom != null) bottomPx = dp(bottom)
            layout()
            call.resolve()
        }
    }

    @PluginMethod
    fun show(call: PluginCall) {
        main.post {
            // show() before any open() leaves the view hidden, since there is no view yet.
            visible = web != null
            layout()
            web?.bringToFront()   // above the Capacitor webview
            state(null)
            call.resolve()
        }
    }

    @PluginMethod
    fun hide(call: PluginCall) {
        main.post {
            visible = false
            layout()
            call.resolve()
        }
    }

    /**
     * Pop the WebView's own history; returns `{ went: false }` when the view is
     * missing, hidden or has no history, so the caller can fall back.
     */
    @PluginMethod
    fun back(call: PluginCall) {
        main.post {
            val w = web
            // went reflects canGoBack() at call time; the history.back() it triggers runs
            // asynchronously.
            val went = w != null && visible && w.canGoBack()
            if (went) w?.evaluateJavascript("history.back()", null)
            call.resolve(JSObject().put("went", went))
        }
    }

    @PluginMethod
    fun reload(call: PluginCall) {
        // After a main-frame failure, the failed URL is loaded again instead of reloading whatever
        // the view currently shows. onPageStarted clears failedUrl.
        main.post { web?.let { val url = failedUrl; if (url != null) it.loadUrl(url) else it.reload() }; call.resolve() }
    }

    /** Run a script in the child and return its result value. */
    @PluginMethod
    fun eval(call: PluginCall) {
        val js = call.getString("js") ?: return call.reject("js missing")
        main.post {
            // Without a view this resolves with a null value instead of rejecting.
            val w = web ?: return@post call.resolve(JSObject().put("value", null))
            // The callback receives the result encoded as a JSON string, which is "null" for
            // undefined.
            w.evaluateJavascript(js) { value ->
                call.resolve(JSObject().put("value", value))
            }
        }
    }

    @PluginMethod
    fun share(call: PluginCall) {
        val text = call.getString("text") ?: return call.reject("text missing")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        call.getString("title")?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        try { activity.startActivity(Intent.createChooser(send, call.getString("title"))) }
        catch (e: Exception) { call.reject("cannot share"); return }
        call.resolve()
    }

    /** Clear the child's navigation history. */
    @PluginMethod
    fun clearHistory(call: PluginCall) {
        main.post { web?.clearHistory(); call.resolve() }
    }

    /** Bridge the page's `parent.postMessage` (injected above) to the plugin listeners. */
    private inner class Bridge {
        /**
         * JavascriptInterface methods are called off the main thread, so every listener call below
         * is posted to the main looper.
         */
        @JavascriptInterface
        fun postMessage(json: String) {
            // Messages that are not JSON objects are dropped. A page posting an object still
            // arrives here as a string, because the injected script stringifies it.
            val m = runCatching { JSONObject(json) }.getOrNull() ?: return
            when (m.optString("as")) {
                "page" -> main.post { notifyListeners("page", JSObject()
                    .put("title", m.optString("title"))
                    .put("path", m.optString("path"))
                    .put("url", m.optString("url"))) }
                "open" -> {
                    val out = JSObject()
                    out.put("screen", m.optString("screen"))
                    out.put("params", m.optJSONObject("params") ?: JSONObject())
                    main.post { notifyListeners("open", out) }
                }
                "external" -> {
                    val u = runCatching { Uri.parse(m.optString("url")) }.getOrNull() ?: return
                    // Only these schemes are handed to the system; any other URL is ignored.
                    if (u.scheme == "https" || u.scheme == "http" || u.scheme == "mailto" || u.scheme == "tel")
                        main.post { u.outside() }
                }
            }
        }
    }

    /** True if a URL belongs to the PWA (loads in place). */
    private fun Uri.inside(): Boolean {
        if (scheme != "https" && scheme != "http") return false
        val h = (host ?: "") + if (port > 0) ":$port" else ""
        return hosts.contains(h) || hosts.contains(host ?: "")
    }

    /** Open an external URL (mail/tel/off-site https) outside the app. */
    private fun Uri.outside() {
        val i = Intent(Intent.ACTION_VIEW, this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With no app able to handle the URL, nothing happens.
        try { activity.startActivity(i) } catch (e: ActivityNotFoundException) {}
    }

    companion object {
        private var self: WeakReference<SiteViewPlugin>? = null
        // Current keyboard bottom inset (px). 0 when hidden.
        private var imeBottomPx: Int = 0
        /** Stores the keyboard inset and re-applies the child's layout. */
        fun onInsets(@Suppress("UNUSED_PARAMETER") topPx: Int, imePx: Int) {
            // The inset is stored even with no plugin loaded; the next layout() applies it.
            imeBottomPx = imePx
            val p = self?.get() ?: return
            p.main.post { p.layout() }
        }
    }
}
