package com.zenrilia.app.audio

import org.json.JSONObject

/**
 * One item to play or keep. The web app passes items with these names, and the index entries that
 * AudioCore.upsert writes use the same ones.
 */
data class AudioItem(
    val key: String,
    val url: String,
    val title: String,
    val artist: String,
    val album: String,
    val group: String,
    val cache: Boolean,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("key", key).put("url", url).put("title", title).put("artist", artist)
        .put("album", album).put("group", group).put("cache", cache)

    companion object {
        fun from(o: JSONObject) = AudioItem(
            key = o.optString("key"),
            url = o.optString("url"),
            title = o.optString("title"),
            artist = o.optString("artist"),
            album = o.optString("album"),
            group = o.optString("group"),
            cache = o.optBoolean("cache"),
        )
    }
}
