/*
 * Checks the QuranAudio download and storage calls: downloading, the saved check, the storage
 * report, eviction past a size limit, cancelling and removing by group. Completion is read
 * straight from AudioCore's entry for a key, and host.until waits for it in app time. Storage
 * events report the keys that changed, and the tests wait for a specific changed list before
 * checking the stored state.
 */
package com.zenrilia.app

import com.zenrilia.app.Fixtures.arr
import com.zenrilia.app.Fixtures.data
import com.zenrilia.app.Fixtures.item
import com.zenrilia.app.Fixtures.obj
import com.zenrilia.app.Fixtures.until
import com.zenrilia.app.audio.AudioCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuranStorageTest : HostTest() {
    private fun call(method: String, vararg kv: Pair<String, Any?>) = host.call("QuranAudio", method, obj(*kv))
    /**
     * Answers a map from each asked key to whether it is stored completely.
     */
    private fun saved(vararg keys: String) = call("saved", "keys" to arr(*keys)).data().getJSONObject("saved")
    private fun listen(event: String) = host.send("QuranAudio", "addListener", obj("eventName" to event))
    /**
     * A key with no entry counts as not complete.
     */
    private fun complete(key: String) = AudioCore.entry(host.app, key)?.optBoolean("complete") == true

    /**
     * Downloads one item and waits, for up to 20 s of app time, until its entry is marked
     * complete.
     */
    private fun download(key: String, group: String = "g") {
        call("download", "items" to arr(item(key, group = group)))
        assertTrue(host.until { complete(key) })
    }

    @Test
    fun downloadsItems() {
        val events = listen("download")
        download("2:1")
        // The download has to go through AudioDownloadService, which is seen in the host's service
        // log.
        assertTrue(host.log.any { it.optString("name") == ".audio.AudioDownloadService" })
        assertTrue(host.answers(events).any { it.data().getString("state") == "done" })
        assertTrue(AudioCore.isComplete(host.app, "2:1"))
    }

    @Test
    fun savedTellsWhichKeysAreStoredCompletely() {
        download("2:1")
        // A stored key maps to true and an unknown one to false, with both asked keys present.
        assertEquals(obj("2:1" to true, "2:2" to false).toString(), saved("2:1", "2:2").toString())
    }

    @Test
    fun storageListsTheKeptItemsAndTheSpace() {
        download("2:1")
        val s = call("storage").data()
        val kept = s.getJSONArray("items").getJSONObject(0)
        assertEquals("2:1", kept.getString("key"))
        // An explicit download is both complete and pinned.
        assertTrue(kept.getBoolean("complete") && kept.getBoolean("pinned"))
        assertTrue(s.getLong("usedBytes") >= kept.getLong("bytes"))
        assertTrue(s.getLong("freeBytes") > 0)
        // Nothing is still downloading once the item is complete.
        assertEquals(0, s.getJSONArray("downloads").length())
    }

    @Test
    fun evictsTheLeastRecentlyPlayedPastTheLimit() {
        val storage = listen("storage")
        // Each 40 s item is 40 × 8000 × 2 + 44 = 640,044 bytes, so two of them exceed 1 MB.
        call("play", "items" to arr(item("3:1", 40.0), item("3:2", 40.0)))
        host.pass(300)
        // Leaving an item completes it as an unpinned download.
        call("next")
        // Waits until 3:1 is complete and more than 500,000 bytes of 3:2 are cached.
        assertTrue(host.until { complete("3:1") && AudioCore.bytes(host.app, "3:2") > 500_000 })
        // With a 1 MB limit and about 1.28 MB kept, 3:1, played earlier, is evicted and 3:2 stays.
        call("setStorage", "keep" to true, "limitMb" to 1, "strings" to obj("downloading" to "Laden"))
        assertTrue(host.until { host.answers(storage).any { it.data().getJSONArray("changed").toString() == "[\"3:1\"]" } })
        assertFalse(saved("3:1").getBoolean("3:1"))
        assertTrue(AudioCore.bytes(host.app, "3:2") > 0)
        // The strings sent with setStorage are kept for later lookups.
        assertEquals("Laden", AudioCore.word("downloading", ""))
    }

    @Test
    fun cancelsDownloads() {
        // The /slow/ path sends 4096-byte chunks with a 100 ms pause after each, and this
        // 160,044-byte file needs 40 chunks, so it is still downloading after 200 ms.
        call("download", "items" to arr(item("4:1", path = "/slow/4:1.wav")))
        host.pass(200)
        assertEquals(1, AudioCore.downloads(host.app).currentDownloads.size)
        call("cancelDownloads")
        assertTrue(host.until { AudioCore.downloads(host.app).currentDownloads.isEmpty() })
        // A cancelled download leaves no entry for its key.
        assertNull(AudioCore.entry(host.app, "4:1"))
    }

    @Test
    fun removesAGroup() {
        download("5:1", "s5")
        download("5:2", "s6")
        val storage = listen("storage")
        // Only 5:1 is in group s5, so one item is removed and 5:2 in s6 is kept.
        assertEquals(1, call("remove", "group" to "s5").data().getInt("removed"))
        assertTrue(host.until { host.answers(storage).any { it.data().getJSONArray("changed").toString() == "[\"5:1\"]" } })
        assertEquals(obj("5:1" to false, "5:2" to true).toString(), saved("5:1", "5:2").toString())
    }
}
