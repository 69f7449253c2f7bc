package com.zenrilia.app.audio

/** LRU eviction planning. */
object StoragePolicy {
    data class Item(val key: String, val bytes: Long, val pinned: Boolean, val lastPlayed: Long)

    /** Least-recently-played first until under the limit; pinned and protected keys are never evicted. */
    fun plan(items: List<Item>, limitBytes: Long, protectedKeys: Set<String>): List<String> {
        // A zero or negative limit means nothing is evicted.
        if (limitBytes <= 0) return emptyList()
        // Pinned and protected bytes count toward the total, so the result can still leave storage
        // over the limit.
        var total = items.sumOf { it.bytes }
        if (total <= limitBytes) return emptyList()
        val evict = arrayListOf<String>()
        // Ties on lastPlayed fall back to key order, so the plan is the same on every run.
        for (item in items.filter { !it.pinned && it.key !in protectedKeys }.sortedWith(compareBy({ it.lastPlayed }, { it.key }))) {
            if (total <= limitBytes) break
            evict += item.key
            total -= item.bytes
        }
        return evict
    }
}
