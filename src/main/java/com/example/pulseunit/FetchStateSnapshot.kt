/*
 * Downloads stateSnapshot.json from a module base URL on the IO dispatcher and parses it with
 * ModuleSnapshot.fromJson. A bad status or any exception, including one from the parser, gives
 * null.
 */
package com.example.pulseunit

import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchStateSnapshot(baseUrl: String): ModuleSnapshot? = withContext(Dispatchers.IO) {
    val snapshotUrl = "${baseUrl.trimEnd('/')}/stateSnapshot.json"
    var conn: HttpURLConnection? = null
    try {
        conn = ModuleRegistry.openConnection(snapshotUrl)
        if (conn.responseCode !in 200..399) return@withContext null
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        ModuleSnapshot.fromJson(body)
    } catch (_: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}
