/*
 * Downloads an image relative to a module base URL on the IO dispatcher and decodes it into a
 * Bitmap; any failure gives null.
 */
package com.example.pulseunit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchModuleIcon(baseUrl: String, iconPath: String): Bitmap? = withContext(Dispatchers.IO) {
    val iconUrl = "${baseUrl.trimEnd('/')}/${iconPath.trimStart('/')}"
    var conn: HttpURLConnection? = null
    try {
        conn = ModuleRegistry.openConnection(iconUrl)
        if (conn.responseCode !in 200..399) return@withContext null
        // Undecodable bodies also end as null here.
        conn.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
        null
    } finally {
        conn?.disconnect()
    }
}
