package com.zenrilia.app

import com.zenrilia.app.start.Host
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startRegistersThePlugins() {
        val host = Host()
        for (id in listOf("QuranAudio", "Place", "SiteView", "Adhan")) assertNotNull(id, host.bridge.getPlugin(id))
    }
}
