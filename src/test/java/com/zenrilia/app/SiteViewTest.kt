/*
 * Drives the SiteView plugin, which shows a child WebView framed by top and bottom margins in dp.
 * The helpers read the child through the host, turn its margins into a [top, bottom] list and list
 * the activity intents it started. Page messages are sent with host.page, optionally from a given
 * origin, and the tests check which ones reach listeners. Link and failure handling is driven with
 * host.link and host.fail. Whether a link opens in place or goes to the system depends on the
 * hosts passed in the last open.
 */
package com.zenrilia.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.zenrilia.app.Fixtures.arr
import com.zenrilia.app.Fixtures.data
import com.zenrilia.app.Fixtures.obj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteViewTest : HostTest() {
    private fun call(method: String, vararg kv: Pair<String, Any?>) = host.call("SiteView", method, obj(*kv))
    private fun listen(event: String) = host.send("SiteView", "addListener", obj("eventName" to event))
    /**
     * Opens the site with a 56 dp top and a 10 dp bottom, allowing only the zenrilia.app host.
     */
    private fun open() = call("open", "url" to "https://zenrilia.app/", "top" to 56, "bottom" to 10, "hosts" to arr("zenrilia.app"))
    private fun child() = host.child()!!
    private fun margins() = (child().layoutParams as ViewGroup.MarginLayoutParams).let { listOf(it.topMargin, it.bottomMargin) }
    /**
     * Converts dp to pixels the same way, truncating with toInt, so the margins can be compared
     * exactly.
     */
    private fun px(dp: Int) = (dp * host.app.resources.displayMetrics.density).toInt()
    private fun started() = host.log.filter { it.has("activity") }.map { it.getJSONObject("intent") }

    @Test
    fun opensTheChildWebView() {
        val states = listen("state")
        open()
        assertEquals("https://zenrilia.app/", shadowOf(child()).lastLoadedUrl)
        assertEquals(View.VISIBLE, child().visibility)
        assertEquals(listOf(px(56), px(10)), margins())
        assertTrue(host.answers(states).any { it.data().getBoolean("visible") })
        // opt gives null for state events without "loading", and mapNotNull drops them, leaving
        // two loading=true events followed by two loading=false events.
        assertEquals(listOf(true, true, false, false), host.answers(states).mapNotNull { it.data().opt("loading") })
    }

    @Test
    fun framesShowsAndHides() {
        open()
        call("frame", "top" to 0, "bottom" to 48)
        assertEquals(listOf(0, px(48)), margins())
        call("hide")
        assertEquals(View.GONE, child().visibility)
        call("show")
        assertEquals(View.VISIBLE, child().visibility)
    }

    @Test
    fun backReloadAndClearHistory() {
        open()
        // A freshly opened view has no history, so back reports that it did not go.
        assertFalse(call("back").data().getBoolean("went"))
        host.link("https://zenrilia.app/quran")
        assertTrue(call("back").data().getBoolean("went"))
        assertEquals("https://zenrilia.app/", child().url)
        call("reload")
        // A normal reload calls WebView.reload exactly once.
        assertEquals(1, shadowOf(child()).reloadInvocations)
        call("clearHistory")
        assertTrue(shadowOf(child()).wasClearHistoryCalled())
    }

    @Test
    fun reloadAfterAFailureLoadsTheFailedUrl() {
        open()
        // A failure with error code -2 for another URL is recorded as the failed page.
        host.fail("https://zenrilia.app/x", -2)
        call("reload")
        assertEquals("https://zenrilia.app/x", shadowOf(child()).lastLoadedUrl)
        // After a failure, reload loads the failed URL instead of calling WebView.reload.
        assertEquals(0, shadowOf(child()).reloadInvocations)
    }

    @Test
    fun evaluatesAScript() {
        open()
        // The script's result comes back as JSON text, so [2, 4] is compared as "[2,4]".
        assertEquals("[2,4]", call("eval", "js" to "[1, 2].map(function (x) { return x * 2 })").data().getString("value"))
    }

    @Test
    fun shares() {
        // Sharing works without the view being opened and starts a chooser around an ACTION_SEND
        // intent.
        call("share", "text" to "Read this", "title" to "Ayah")
        val chooser = started().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.getString("action"))
        val send = chooser.getJSONObject("extras").getJSONObject(Intent.EXTRA_INTENT)
        assertEquals("Read this", send.getJSONObject("extras").getString(Intent.EXTRA_TEXT))
    }

    @Test
    fun messagesFromThePage() {
        open()
        val page = listen("page")
        val screen = listen("open")
        host.page("""{"as":"page","title":"Home","path":"/","url":"https://zenrilia.app/"}""")
        host.page("""{"as":"open","screen":"qibla","params":{"x":1}}""")
        assertEquals("Home", host.answers(page).single().data().getString("title"))
        assertEquals("qibla", host.answers(screen).single().data().getString("screen"))
        // Only http, https, mailto and tel go to the system.
        host.page("""{"as":"external","url":"javascript:alert(1)"}""")
        host.page("""{"as":"external","url":"mailto:a@b.org"}""")
        // Of the two external URLs only mailto: starts an activity; the javascript: one is
        // dropped.
        assertEquals(listOf("mailto:a@b.org"), started().map { it.getString("data") })
    }

    @Test
    fun theBridgeReachesOnlyFramesOfTheHostsOfTheLastOpen() {
        open()
        val screen = listen("open")
        // A message from a frame outside the allowed hosts is not delivered.
        host.page("""{"as":"open","screen":"qibla"}""", origin = "https://ads.example")
        assertTrue(host.answers(screen).isEmpty())
        // Reopening replaces the allowed hosts with quran.zenrilia.app.
        call("open", "url" to "https://quran.zenrilia.app/", "hosts" to arr("quran.zenrilia.app"))
        host.page("""{"as":"open","screen":"qibla"}""")
        // Exactly one message arrives, so the earlier refused message was not delivered late.
        assertEquals(1, host.answers(screen).size)
    }

    @Test
    fun linksInsideTheHostsLoadInPlaceOthersGoToTheSystem() {
        open()
        host.link("https://zenrilia.app/quran")
        assertEquals("https://zenrilia.app/quran", child().url)
        host.link("https://example.org/")
        // A link to an outside host leaves the view on its current page and opens the system
        // viewer instead.
        assertEquals("https://zenrilia.app/quran", child().url)
        assertEquals(listOf(Intent.ACTION_VIEW to "https://example.org/"), started().map { it.getString("action") to it.getString("data") })
    }
}
