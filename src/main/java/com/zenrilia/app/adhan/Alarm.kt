package com.zenrilia.app.adhan

import org.json.JSONObject

/**
 * One scheduled alarm, stored as JSON in [AlarmStore].
 */
data class Alarm(
    val id: Int,
    val at: Long, // epoch millis
    val prayer: String,
    val mode: String, // e.g. "notify" or "adhan"
    val voice: String?, // voice id, or null when there is no audio to play
    val title: String,
    val body: String,
    val city: String,
    val voiceName: String,
    val credit: String,
) {
    /**
     * A null voice is written as JSONObject.NULL, so from() reads it back as null rather than as
     * an empty string.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("at", at).put("prayer", prayer).put("mode", mode)
        .put("voice", voice ?: JSONObject.NULL).put("title", title).put("body", body)
        .put("city", city).put("voiceName", voiceName).put("credit", credit)

    companion object {
        // A missing id or at throws. Other missing fields fall back to defaults, and an empty
        // voice is read as null, the same as an explicit null.
        fun from(o: JSONObject) = Alarm(
            id = o.getInt("id"),
            at = o.getLong("at"),
            prayer = o.optString("prayer", "dhuhr"),
            mode = o.optString("mode", "notify"),
            voice = if (o.isNull("voice")) null else o.optString("voice").ifEmpty { null },
            title = o.optString("title"),
            body = o.optString("body"),
            city = o.optString("city"),
            voiceName = o.optString("voiceName"),
            credit = o.optString("credit"),
        )
    }
}
