/*
 * Finds a site's icon as a Bitmap. fetch downloads the HTML page at the normalized base URL, and
 * collectIconCandidates turns its link tags into an ordered list of absolute URLs ending with
 * /favicon.ico. Each non-SVG candidate is then downloaded and decoded in turn until one yields a
 * bitmap, which is scaled to a 256-pixel square. Network work runs on the IO dispatcher, each
 * request opens its own connection with a 5-second connect and read timeout, and failures become
 * null rather than exceptions.
 */
package com.example.pulseunit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

object FaviconResolver {

    private const val TIMEOUT_MS = 5_000
    private const val ICON_SIZE_PX = 256
    private const val USER_AGENT = "Mozilla/5.0 (compatible; pulseUnit)"

    private val linkTagRegex = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
    /**
     * Only quoted attribute values match, so an unquoted rel=icon is skipped.
     */
    private val relAttrRegex = Regex("\\brel=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val hrefAttrRegex = Regex("\\bhref=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)

    suspend fun fetch(baseUrl: String): Bitmap? = withContext(Dispatchers.IO) {
        val normalizedBase = normalizeBaseUrl(baseUrl)
        // With no HTML page there are no candidates, and not even /favicon.ico is tried.
        val html = fetchText(normalizedBase) ?: return@withContext null
        val candidates = collectIconCandidates(normalizedBase, html)
        for (candidate in candidates) {
            // SVG is filtered by path extension here and by content type in decodeBitmap, since
            // BitmapFactory cannot decode it.
            if (isSvgUrl(candidate)) {
                continue
            }
            val bitmap = decodeBitmap(candidate) ?: continue
            return@withContext scaleToIconSize(bitmap)
        }
        null
    }

    internal fun collectIconCandidates(pageUrl: String, html: String): List<String> {
        val iconLinks = mutableListOf<String>()
        val appleTouchLinks = mutableListOf<String>()

        for (match in linkTagRegex.findAll(html)) {
            val tag = match.value
            // rel is lowercased so "Icon" matches; tags missing rel or href are skipped.
            val rel = relAttrRegex.find(tag)?.groupValues?.get(1)?.trim()?.lowercase(Locale.ROOT) ?: continue
            val href = hrefAttrRegex.find(tag)?.groupValues?.get(1)?.trim() ?: continue
            if (href.isEmpty()) {
                continue
            }
            when {
                rel == "icon" || rel == "shortcut icon" -> iconLinks.add(href)
                // The space-suffixed form accepts rel values such as "apple-touch-icon
                // precomposed".
                rel == "apple-touch-icon" || rel.startsWith("apple-touch-icon ") ->
                    appleTouchLinks.add(href)
            }
        }

        // Order sets priority: icon links, then apple-touch-icon links, then the root favicon;
        // distinct keeps each URL at its first position.
        val ordered = mutableListOf<String>()
        for (href in iconLinks) {
            ordered.add(resolveUrl(pageUrl, href))
        }
        for (href in appleTouchLinks) {
            ordered.add(resolveUrl(pageUrl, href))
        }
        ordered.add(resolveUrl(pageUrl, "/favicon.ico"))
        return ordered.distinct()
    }

    internal fun fetchText(url: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = openConnection(url)
            val code = connection.responseCode
            if (code !in 200..399) {
                return null
            }
            val contentType = connection.contentType?.lowercase(Locale.ROOT).orEmpty()
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A page served without a text/html content type is still accepted when its body
            // contains an <html tag.
            if (contentType.contains("text/html") || body.contains("<html", ignoreCase = true)) {
                body
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early return and caught exceptions.
            connection?.disconnect()
        }
    }

    internal fun decodeBitmap(url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = openConnection(url)
            val code = connection.responseCode
            if (code !in 200..399) {
                return null
            }
            val contentType = connection.contentType?.lowercase(Locale.ROOT).orEmpty()
            if (contentType.contains("image/svg")) {
                return null
            }
            // A decode that yields null or a zero-sized bitmap returns null, so fetch moves on to
            // the next candidate.
            connection.inputStream.use { input ->
                BitmapFactory.decodeStream(input)
            }?.takeIf { it.width > 0 && it.height > 0 }
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun openConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", USER_AGENT)
        connection.setRequestProperty(
            "Accept",
            "text/html,application/xhtml+xml,image/*,*/*;q=0.8",
        )
        return connection
    }

    internal fun normalizeBaseUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    private fun resolveUrl(baseUrl: String, href: String): String {
        // Hrefs containing a scheme separator, and hrefs that do not resolve (a "data:" icon), are
        // returned unchanged; such a candidate then fails to load and the next one is tried.
        if (href.contains("://")) {
            return href
        }
        val base = URL(baseUrl)
        // A protocol-relative "//host/path" names another host and is resolved below.
        if (href.startsWith("/") && !href.startsWith("//")) {
            val portPart = if (base.port == -1) "" else ":${base.port}"
            return "${base.protocol}://${base.host}$portPart$href"
        }
        return try {
            URL(base, href).toString()
        } catch (_: MalformedURLException) {
            href
        }
    }

    internal fun isSvgUrl(url: String): Boolean {
        // Query and fragment are dropped first, so "logo.svg?v=2" counts as SVG.
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        return path.endsWith(".svg")
    }

    internal fun scaleToIconSize(source: Bitmap): Bitmap {
        // A bitmap that is already 256x256 is returned as is; others are scaled with filtering to
        // a square, without keeping the aspect ratio.
        if (source.width == ICON_SIZE_PX && source.height == ICON_SIZE_PX) {
            return source
        }
        return Bitmap.createScaledBitmap(source, ICON_SIZE_PX, ICON_SIZE_PX, true)
    }
}
