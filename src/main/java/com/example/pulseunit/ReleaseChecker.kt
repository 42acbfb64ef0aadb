/*
 * Decides whether a newer build is available by fetching a JSON release descriptor over HTTP and
 * comparing its versionCode with the installed one. checkForUpdate runs on the IO dispatcher and
 * takes these steps in order: read the local code, fetch the remote object, check the package
 * name, the version and the download URL, then pick localized notes. Any failed check or thrown
 * exception yields null, so a non-null AppReleaseInfo means there is an update to offer.
 */
package com.example.pulseunit

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ReleaseChecker {

    private const val RELEASE_URL = "https://release-host.example/assets/release/release.json"
    private const val DOWNLOAD_BASE = "https://release-host.example/assets/release/"
    private const val TIMEOUT_MS = 8_000
    private const val EXPECTED_PACKAGE = "com.example.pulseunit"

    data class AppReleaseInfo(
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String,
        val notes: String
    )

    suspend fun checkForUpdate(context: Context): AppReleaseInfo? = withContext(Dispatchers.IO) {
        try {
            val local = localVersionCode(context) ?: return@withContext null
            val remote = fetchReleaseJson() ?: return@withContext null
            // getString throws if the package key is missing; the catch below turns that into
            // null, the same as a mismatched package.
            if (remote.getString("package") != EXPECTED_PACKAGE) return@withContext null
            // A missing versionCode becomes -1, and only a remote code strictly greater than the
            // local one goes on: local 41 with remote 42 passes, while remote 41 returns null.
            val remoteCode = remote.optInt("versionCode", -1)
            if (remoteCode <= local) return@withContext null
            val versionName = remote.optString("version", "").trim()
            if (versionName.isEmpty()) return@withContext null
            val downloadUrl = resolveDownloadUrl(remote)
            if (downloadUrl.isEmpty()) return@withContext null
            // Any language other than en, including unknown codes, takes the German notes. Each
            // branch falls back to the generic notes field, then to an empty string.
            val notes = when (AppLocaleHelper.getLanguage(context)) {
                "en" -> remote.optString("notesEn", "").trim().ifEmpty {
                    remote.optString("notes", "").trim()
                }
                else -> remote.optString("notesDe", "").trim().ifEmpty {
                    remote.optString("notes", "").trim()
                }
            }
            AppReleaseInfo(versionName, remoteCode, downloadUrl, notes)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A failed package lookup gives null, which makes checkForUpdate skip the check entirely.
     */
    private fun localVersionCode(context: Context): Int? = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode keeps versionCodeMajor in its upper 32 bits; toInt keeps only the
            // lower 32, which is the plain versionCode.
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    } catch (_: Exception) {
        null
    }

    private fun fetchReleaseJson(): JSONObject? {
        // The system property pulseunit.releaseUrl points runs and tests at another server.
        val releaseUrl = System.getProperty("pulseunit.releaseUrl") ?: RELEASE_URL
        val connection = (URL(releaseUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val code = connection.responseCode
            // Responses outside 2xx return null before the body is read; the finally block still
            // disconnects.
            if (code !in 200..299) return null
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }

    private fun resolveDownloadUrl(remote: JSONObject): String {
        val explicit = remote.optString("downloadUrl", "").trim()
        if (explicit.startsWith("https://")) return explicit
        val apk = remote.optString("apk", "").trim()
        if (apk.isNotEmpty()) return DOWNLOAD_BASE + apk
        return ""
    }
}
