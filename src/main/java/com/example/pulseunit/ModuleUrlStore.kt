/*
 * Keeps the list of module base URLs in private shared preferences as a JSON array. getUrls reads
 * and parses that array and, the first time a stored list is read, merges DEFAULT_URLS into it and
 * sets a flag. setUrls and parsing both pass each entry through normalizeUrl and drop duplicates.
 * moduleIdFromUrl derives a character-restricted id from a URL.
 */
package com.example.pulseunit

import android.content.Context
import org.json.JSONArray
import java.net.URI
import java.util.Locale

object ModuleUrlStore {
  private const val PREFS = "app_settings"
  private const val KEY_MODULE_URLS = "module_urls"
  private const val KEY_DEFAULTS_APPLIED = "module_defaults_v422"

  private val DEFAULT_URLS = listOf("https://module-host.example/")

  fun getUrls(context: Context): List<String> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // When nothing is stored yet, the defaults are returned without writing anything or setting
    // the merge flag.
    if (!prefs.contains(KEY_MODULE_URLS)) {
      return DEFAULT_URLS
    }
    val raw = prefs.getString(KEY_MODULE_URLS, null) ?: return ensureDefaultModules(context, emptyList())
    return ensureDefaultModules(context, parseUrlArray(raw))
  }

  // Merges the default modules into the stored list once, then remembers that it did so.
  private fun ensureDefaultModules(context: Context, urls: List<String>): List<String> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (prefs.getBoolean(KEY_DEFAULTS_APPLIED, false)) {
      return urls
    }

    // A LinkedHashSet puts the defaults first, then the stored URLs in their order, with
    // duplicates collapsed.
    val merged = LinkedHashSet<String>()
    for (url in DEFAULT_URLS) {
      merged.add(url)
    }
    for (url in urls) {
      merged.add(url)
    }

    val mergedList = merged.toList()
    // The flag is written even when nothing changed, so later reads return the stored list as is,
    // even if a default was removed.
    prefs.edit().putBoolean(KEY_DEFAULTS_APPLIED, true).apply()
    if (mergedList != urls) {
      setUrls(context, mergedList)
    }
    return mergedList
  }

  fun setUrls(context: Context, urls: List<String>) {
    val normalized = urls.mapNotNull { normalizeUrl(it) }.distinct()
    val array = JSONArray()
    for (url in normalized) {
      array.put(url)
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_MODULE_URLS, array.toString())
      .apply()
  }

  fun normalizeUrl(input: String): String? {
    val trimmed = input.trim()
    if (trimmed.isEmpty()) return null
    // Any ".." in the input is rejected; input without an http or https prefix is treated as http.
    if (trimmed.contains("..")) return null
    val withScheme = if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
      trimmed
    } else {
      "http://$trimmed"
    }
    return try {
      val uri = URI(withScheme)
      val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
      if (scheme !in listOf("http", "https")) return null
      val host = uri.host ?: return null
      if (host.isEmpty()) return null
      val port = uri.port
      val defaultPort = if (scheme == "https") 443 else 80
      val portPart = if (port > 0 && port != defaultPort) ":$port" else ""
      val path = uri.rawPath?.takeIf { it.isNotEmpty() && it != "/" }?.let { if (it.endsWith("/")) it else "$it/" } ?: "/"
      "$scheme://$host$portPart$path"
    } catch (_: Exception) {
      null
    }
  }

  fun moduleIdFromUrl(url: String): String {
    return try {
      val uri = URI(url)
      // Without a host, the id falls back to the URL's hashCode as text.
      val host = uri.host?.lowercase(Locale.ROOT)?.replace(Regex("[^a-z0-9._-]"), "_") ?: return url.hashCode().toString()
      val path = (uri.path ?: "/").trim('/').lowercase(Locale.ROOT).replace(Regex("[^a-z0-9._/-]"), "_").replace('/', '-')
      if (path.isEmpty()) host else "$host-$path"
    } catch (_: Exception) {
      url.hashCode().toString()
    }
  }

  private fun parseUrlArray(raw: String): List<String> {
    return try {
      val array = JSONArray(raw)
      val out = ArrayList<String>()
      for (i in 0 until array.length()) {
        val value = array.optString(i, "")
        normalizeUrl(value)?.let { out.add(it) }
      }
      out.distinct()
    } catch (_: Exception) {
      emptyList()
    }
  }
}
