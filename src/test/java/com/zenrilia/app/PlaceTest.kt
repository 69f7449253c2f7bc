/*
 * Checks the Place plugin's permission status, location requests and settings shortcuts through
 * the host. A locate request is sent without waiting, and its single answer is read after the test
 * grants permissions, injects a fix or passes time. Fixes are either fresh, recent (cached and
 * younger than maxAgeMinutes) or old (returned at the timeout). Errors arrive as denied, off or
 * timeout codes. The settings tests read the activity intents that the host logs.
 */
package com.zenrilia.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.provider.Settings
import com.zenrilia.app.Fixtures.data
import com.zenrilia.app.Fixtures.obj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaceTest : HostTest() {
    /**
     * Coarse and fine permissions together, which give a precise grant.
     */
    private val both = listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
    private fun locate(vararg kv: Pair<String, Any?>) = host.send("Place", "locate", obj(*kv))
    /**
     * Each locate request is expected to get exactly one answer; single() fails on zero or on a
     * duplicate.
     */
    private fun answer(id: String) = host.answers(id).single()

    @Test
    fun status() {
        // With nothing granted or refused yet, the status is "prompt".
        assertEquals("prompt", host.call("Place", "status").data().getString("permission"))
        host.grant(listOf(ACCESS_COARSE_LOCATION))
        val s = host.call("Place", "status").data()
        assertEquals("granted", s.getString("permission"))
        // Only coarse location was granted, so the grant is not precise.
        assertEquals(false, s.getBoolean("precise"))
        assertEquals(true, s.getBoolean("enabled"))
    }

    @Test
    fun locatesWithAFreshFixAfterAskingPermission() {
        // The request is sent before any permission exists; it must wait for the grant and then
        // for a fix.
        val id = locate("timeoutSeconds" to 20)
        host.grant(both)
        // A network fix with 30 m accuracy arrives after the grant, and it resolves the waiting
        // request as a fresh fix.
        host.location("network", 21.42, 39.83, 30f)
        val fix = answer(id).data()
        assertEquals(21.42, fix.getDouble("lat"), 1e-9)
        assertEquals("network", fix.getString("how"))
    }

    @Test
    fun aRecentCachedFixResolvesAtOnce() {
        host.grant(both)
        host.location("network", 21.42, 39.83, 30f)
        // The cached fix is 60 s old, well under the 5-minute limit, so locate answers "recent"
        // without any time passing.
        host.pass(60_000)
        assertEquals("recent", answer(locate("maxAgeMinutes" to 5)).data().getString("how"))
    }

    @Test
    fun atTheTimeoutAnOldFixResolvesElseTimeout() {
        host.grant(both)
        val first = locate("timeoutSeconds" to 10)
        host.pass(10_000)
        // With no fix at all, the 10 s timeout ends in the timeout error.
        assertEquals("timeout", answer(first).getJSONObject("error").getString("code"))
        host.location("gps", 21.42, 39.83, 5f)
        // After an hour the GPS fix is older than the 30-minute limit, so it is not answered at
        // once; at the 10 s timeout that old fix is still returned, marked "old".
        host.pass(3_600_000)
        val id = locate("maxAgeMinutes" to 30, "timeoutSeconds" to 10)
        host.pass(10_000)
        assertEquals("old", answer(id).data().getString("how"))
    }

    @Test
    fun overlappingCallsEachKeepTheirDeadline() {
        host.grant(both)
        locate("timeoutSeconds" to 5)
        val second = locate("timeoutSeconds" to 10)
        host.pass(10_000)
        // The first call has a 5 s deadline and the second a 10 s one; the second still gets its
        // own timeout answer after the first has ended.
        assertEquals("timeout", answer(second).getJSONObject("error").getString("code"))
    }

    @Test
    fun refusedAndOff() {
        val id = locate()
        host.grant(emptyList())
        // Refusing both permissions answers the waiting request with "denied".
        assertEquals("denied", answer(id).getJSONObject("error").getString("code"))
        host.grant(both)
        host.locationEnabled(false)
        // With permission granted but location turned off, the request fails with "off".
        assertEquals("off", answer(locate()).getJSONObject("error").getString("code"))
    }

    @Test
    fun opensTheSettings() {
        host.call("Place", "openLocationSettings")
        host.call("Place", "openAppSettings")
        // Only log entries with an "activity" key are activity starts; their intents are kept in
        // order.
        val started = host.log.filter { it.has("activity") }.map { it.getJSONObject("intent") }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started[0].getString("action"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started[1].getString("action"))
        // The app-details intent targets this app's own package.
        assertTrue(started[1].getString("data") == "package:com.zenrilia.app")
    }
}
