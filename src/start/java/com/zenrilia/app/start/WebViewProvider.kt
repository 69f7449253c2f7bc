/*
 * Stand-in for the phone's WebView provider, which Robolectric lacks (not the app's code). Capacitor's
 * bridge asks it for the service-worker controller; a page's scripts run in Rhino, with no DOM, and
 * evaluateJavascript answers with the value as JSON, as a WebView does.
 */
package com.zenrilia.app.start

import android.os.Handler
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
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

@Implements(WebView::class)
class WebViewShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val value = run(script)
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(value) }
    }

    private fun run(script: String): String {
        val cx = Context.enter()
        return try {
            cx.languageVersion = Context.VERSION_ES6
            val v = cx.evaluateString(cx.initStandardObjects(), script, "page", 1, null)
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
