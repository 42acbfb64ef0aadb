/*
 * Checks whether a module's home page offers embedding by requesting it with embed=1 under the
 * embed probe timeout. The result is true only for a 200..399 reply whose trimmed
 * X-PulseUnit-Embed header equals "1".
 */
package com.example.pulseunit

import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun probeHomeEmbed(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd('/')}/?embed=1"
    var conn: HttpURLConnection? = null
    try {
        conn = ModuleRegistry.openConnection(url, timeoutMs = ModuleRegistry.EMBED_PROBE_TIMEOUT_MS)
        if (conn.responseCode !in 200..399) return@withContext false
        val embedHeader = conn.getHeaderField("X-PulseUnit-Embed")?.trim()
        // Only the header matters; the body is closed unread.
        try {
            // A failed close is ignored so it cannot discard the header already read.
            conn.inputStream?.close()
        } catch (_: Exception) {
        }
        embedHeader == "1"
    } catch (_: Exception) {
        false
    } finally {
        conn?.disconnect()
    }
}
