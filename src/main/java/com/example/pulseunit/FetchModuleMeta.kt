/*
 * Fetches a module's JSON config from its base URL on the IO dispatcher and maps three optional
 * strings into a ModuleMeta. A status outside 200..399, an I/O error or malformed JSON yields null
 * instead of throwing.
 */
package com.example.pulseunit

import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fetchModuleMeta(baseUrl: String): ModuleMeta? = withContext(Dispatchers.IO) {
    val configUrl = "${baseUrl.trimEnd('/')}/configMainAppPulseUnit.json"
    var conn: HttpURLConnection? = null
    try {
        conn = ModuleRegistry.openConnection(configUrl)
        if (conn.responseCode !in 200..399) return@withContext null
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        // Missing or blank keys become null, not empty strings, so each field needs only a null
        // check.
        ModuleMeta(
            label = json.optString("title_smal", "").trim().ifEmpty { null },
            iconPath = json.optString("icon_smal", "").trim().ifEmpty { null },
            iconMonoPath = json.optString("icon_smal_mono", "").trim().ifEmpty { null },
        )
    } catch (_: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}
