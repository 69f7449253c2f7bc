/*
 * Starts the app through the host and checks that the four plugins are registered and that a
 * keyboard inset becomes the SiteView child's bottom margin.
 */
package com.zenrilia.app

import android.view.ViewGroup
import com.zenrilia.app.Fixtures.obj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest : HostTest() {
    @Test
    fun startRegistersThePluginsAndHandsOnTheKeyboardInset() {
        // The plugin id is passed as the assertion message, so a failure names the missing plugin.
        for (id in listOf("QuranAudio", "Place", "SiteView", "Adhan")) assertNotNull(id, host.bridge.getPlugin(id))
        host.call("SiteView", "open", obj("url" to "https://zenrilia.app/", "bottom" to 0))
        host.keyboard(300)
        // The child was opened with a bottom of 0, so a margin of 300 can only come from the
        // keyboard inset.
        assertEquals(300, (host.child()!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }
}
