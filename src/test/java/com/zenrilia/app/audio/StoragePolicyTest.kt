/*
 * Checks which keys StoragePolicy.plan picks to evict, given items, a size limit and a set of
 * protected keys.
 */
package com.zenrilia.app.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class StoragePolicyTest {
    private fun item(key: String, lastPlayed: Long, pinned: Boolean = false) = StoragePolicy.Item(key, 10, pinned, lastPlayed)

    @Test
    fun evictsTheLeastRecentlyPlayedFirstWithTiesByKey() {
        val items = listOf(item("c", 5), item("b", 1), item("a", 1), item("d", 9))
        // Four size-10 items total 40 against a limit of 20, so two go: a and b tie at lastPlayed
        // 1, and a sorts first.
        assertEquals(listOf("a", "b"), StoragePolicy.plan(items, 20, emptySet()))
    }

    @Test
    fun neverEvictsPinnedOrProtectedKeys() {
        val items = listOf(item("a", 1, pinned = true), item("b", 2), item("c", 3))
        // Only c may go, and it is returned even though the remaining 20 stays above the limit of
        // 5.
        assertEquals(listOf("c"), StoragePolicy.plan(items, 5, setOf("b")))
    }

    @Test
    fun aLimitOfZeroOrLessEvictsNothing() {
        assertEquals(emptyList<String>(), StoragePolicy.plan(listOf(item("a", 1)), 0, emptySet()))
    }
}
