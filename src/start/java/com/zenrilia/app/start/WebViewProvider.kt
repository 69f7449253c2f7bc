/*
 * Stand-in for the phone's WebView provider, which Robolectric lacks (not the app's code). Capacitor's
 * bridge asks it for the service-worker controller; a page's scripts run in Rhino, with no DOM but the
 * page's `history`, and evaluateJavascript answers with the value as JSON, as a WebView does. Loads,
 * reloads and going back run the page-load callbacks that a WebView gives its clients, and a load
 * enters the page in the history. It has web message listeners, as every current WebView has.
 */
package com.zenrilia.app.start

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@Implements(ServiceWorkerController::class)
class ServiceWorkerControllerShadow {
    companion object {
        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

@Implements(value = WebViewFeature::class, isInAndroidSdk = false)
class WebViewFeatureShadow {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(value = WebViewCompat::class, isInAndroidSdk = false)
class WebViewCompatShadow {
    companion object {
        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, name: String, rules: Set<String>, listener: WebViewCompat.WebMessageListener) {
            Shadow.extract<WebViewShadow>(view).messageListeners[name] = rules to listener
        }

        @JvmStatic @Implementation
        fun removeWebMessageListener(view: WebView, name: String) {
            Shadow.extract<WebViewShadow>(view).messageListeners.remove(name)
        }
    }
}

@Implements(WebView::class)
class WebViewShadow : ShadowWebView() {
    @field:RealObject private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    /** The web message listeners added, by the name of the object that each exposes to the frames its origin rules allow. */
    val messageListeners = HashMap<String, Pair<Set<String>, WebViewCompat.WebMessageListener>>()

    /**
     * A frame of [origin] posts [message] to the object [name], which reaches it where the listener's
     * origin rules allow; false when no listener exposes that name.
     */
    fun postMessage(name: String, origin: String, mainFrame: Boolean, message: String): Boolean {
        val (rules, listener) = messageListeners[name] ?: return false
        if ("*" in rules || origin in rules) listener.onPostMessage(view, WebMessageCompat(message), Uri.parse(origin), mainFrame, replies)
        return true
    }

    /** The page's end of a message listener; the app sends no replies. */
    private val replies = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {}
        override fun postMessage(arrayBuffer: ByteArray) {}
    }

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>?) {
        // Loading the page shown adds no entry.
        if (copyBackForwardList().currentItem?.url != url) pushEntryToHistory(url)
        super.loadUrl(url, additionalHttpHeaders)
        loaded(false)
    }

    @Implementation
    override fun reload() { super.reload(); loaded(true) }

    @Implementation
    override fun goBack() { if (canGoBack()) { super.goBack(); loaded(false) } }

    /** The clients' callbacks of a page load of the current URL, on the main thread, as a WebView gives them. */
    private fun loaded(isReload: Boolean) {
        val url = view.url
        main.post {
            webViewClient?.onPageStarted(view, url, null)
            webViewClient?.doUpdateVisitedHistory(view, url, isReload)
            for (p in listOf(10, 100)) webChromeClient?.onProgressChanged(view, p)
            webViewClient?.onPageFinished(view, url)
        }
    }

    /** The page's `history`: back() goes back one page, after the script, as in a WebView. */
    inner class History {
        fun back() { main.post { view.goBack() } }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val value = run(script)
        if (callback != null) main.post { callback.onReceiveValue(value) }
    }

    private fun run(script: String): String {
        val cx = Context.enter()
        return try {
            cx.languageVersion = Context.VERSION_ES6
            val scope = cx.initStandardObjects()
            ScriptableObject.putProperty(scope, "history", Context.javaToJS(History(), scope))
            val v = cx.evaluateString(scope, script, "page", 1, null)
            JSONArray().put(json(v)).toString().removeSurrounding("[", "]")
        } catch (e: Exception) {
            "null"
        } finally {
            Context.exit()
        }
    }

    private fun json(v: Any?): Any? = when (v) {
        null, is Undefined -> JSONObject.NULL
        is NativeArray -> JSONArray(v.map { json(it) })
        is NativeObject -> JSONObject().also { o -> v.entries.forEach { o.put(it.key.toString(), json(it.value)) } }
        is Number -> if (v.toDouble() % 1.0 == 0.0) v.toLong() else v.toDouble()
        is Boolean -> v
        else -> v.toString()
    }
}
