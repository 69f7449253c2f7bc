package com.zenrilia.app.start

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): launches the app under Robolectric and plays the input file named by
 * -Dinput (start/example.jsonl when none is named), one JSON object a line, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val input = File(System.getProperty("input")?.ifEmpty { null } ?: "start/example.jsonl")
        val host = Host()
        for (line in input.readLines()) if (line.isNotBlank()) host.line(JSONObject(line))
        host.close()
    }
}
