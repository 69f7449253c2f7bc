package com.zenrilia.app

import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.BridgeActivity
import com.zenrilia.app.adhan.AdhanPlugin
import com.zenrilia.app.audio.QuranAudioPlugin
import com.zenrilia.app.place.PlacePlugin
import com.zenrilia.app.web.SiteViewPlugin

/** The Capacitor host: registers the app's plugins and hands the window's insets to SiteView. */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before the bridge is built in super.onCreate.
        registerPlugin(QuranAudioPlugin::class.java)
        registerPlugin(PlacePlugin::class.java)
        registerPlugin(SiteViewPlugin::class.java)
        registerPlugin(AdhanPlugin::class.java)
        super.onCreate(savedInstanceState)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            SiteViewPlugin.onInsets(
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
            )
            ViewCompat.onApplyWindowInsets(v, insets)
        }
    }
}
