/*
 * Exposes app functions to JavaScript running in the hub WebView. WebView calls these methods on a
 * background thread, so every call that changes activity state or UI is posted with runOnUiThread
 * and returns at once. Read-only getters answer synchronously from ModuleRegistry, ModuleUrlStore,
 * AppSettingsStore and AppLocaleHelper. fetchTextAsync is the only method that starts its own
 * thread; it reports back through MainActivity.deliverFetchTextAsync.
 */
package com.example.pulseunit

import android.webkit.JavascriptInterface
import org.json.JSONArray

/** JavaScript-Schnittstelle fuer den Hub. */
class WebAppBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun openModule(id: String) {
        activity.runOnUiThread { activity.openModule(id) }
    }

    @JavascriptInterface
    fun isModuleOnline(id: String): Boolean = ModuleRegistry.isModuleOnline(id)

    @JavascriptInterface
    fun getModuleLabel(id: String): String = ModuleRegistry.getModuleLabel(id) ?: ""

    @JavascriptInterface
    fun getModuleIconDataUrl(id: String): String {
        // A module without its own icon gets the hub fallback bitmap, so a data URL is still
        // produced.
        val bmp = ModuleRegistry.getModuleIcon(id) ?: ModuleIconHelper.getFallbackHubBitmap(activity)
        return ModuleIconHelper.bitmapToDataUrl(bmp)
    }

    @JavascriptInterface
    fun getModuleFallbackIconDataUrl(): String = ModuleIconHelper.getFallbackHubDataUrl(activity)

    @JavascriptInterface
    fun getModulesJson(): String = ModuleRegistry.toModulesJson(activity)

    @JavascriptInterface
    fun getHomeLayoutJson(): String = ModuleRegistry.toHomeLayoutJson(activity)

    @JavascriptInterface
    fun fetchText(url: String): String {
        // A blank URL returns an empty string without a request. Otherwise the trimmed URL is
        // fetched synchronously, and the calling JavaScript thread waits for the result.
        if (url.isBlank()) return ""
        return ModuleRegistry.fetchUrlText(url.trim())
    }

    /** Laedt im Hintergrund-Thread; Ergebnis geht ueber deliverFetchTextAsync zurueck. */
    @JavascriptInterface
    fun fetchTextAsync(url: String, callbackId: String) {
        val u = url.trim()
        Thread {
            // The callbackId goes back unchanged so the page can match each reply to its request.
            // A blank URL delivers an empty body.
            val body = if (u.isBlank()) "" else ModuleRegistry.fetchUrlText(u)
            activity.runOnUiThread { activity.deliverFetchTextAsync(callbackId, body) }
        }.start()
    }

    @JavascriptInterface
    fun openEmbedUrl(url: String) {
        activity.runOnUiThread { activity.openEmbedUrlFromHub(url) }
    }

    @JavascriptInterface
    fun getDashboardJson(): String = ModuleRegistry.toDashboardJson()

    @JavascriptInterface
    fun refreshDashboardValues() {
        activity.runOnUiThread { activity.refreshDashboardValues() }
    }

    @JavascriptInterface
    fun getModuleUrls(): String {
        val urls = ModuleUrlStore.getUrls(activity)
        // The stored URLs are returned as a JSON array string, because the bridge hands JavaScript
        // only strings and primitives.
        val arr = JSONArray()
        urls.forEach { arr.put(it) }
        return arr.toString()
    }

    @JavascriptInterface
    fun saveModuleUrls(json: String) {
        activity.runOnUiThread { activity.saveModuleUrls(json) }
    }

    @JavascriptInterface
    fun closeVersionDialog() {
        activity.runOnUiThread { activity.hideVersionDialog() }
    }

    @JavascriptInterface
    fun closeUpdateDialog() {
        activity.runOnUiThread { activity.hideUpdateDialog() }
    }

    @JavascriptInterface
    fun openUpdateDownload(url: String) {
        activity.runOnUiThread { activity.openUpdateDownload(url) }
    }

    @JavascriptInterface
    fun closeSettingsDialog() {
        activity.runOnUiThread { activity.hideSettingsDialog() }
    }

    @JavascriptInterface
    fun getAppLanguage(): String = AppLocaleHelper.getLanguage(activity)

    @JavascriptInterface
    fun getHubLangJson(): String {
        val file = AppLocaleHelper.hubLangFile(AppLocaleHelper.getLanguage(activity))
        // The file name depends on the current language and is read from assets on every call; use
        // closes the reader.
        return activity.assets.open(file).bufferedReader().use { it.readText() }
    }

    @JavascriptInterface
    fun getDashboardGlowStrength(): Int = AppSettingsStore.getDashboardGlowStrength(activity)

    @JavascriptInterface
    fun saveAppLanguage(code: String) {
        activity.runOnUiThread { activity.saveAppLanguage(code) }
    }

    @JavascriptInterface
    fun saveSettings(urlsJson: String, lang: String, pollMinutes: Int, glowStrength: Int) {
        // All four settings reach the activity in one UI-thread call, so they are applied together
        // rather than in separate posts.
        activity.runOnUiThread {
            activity.saveSettings(urlsJson, lang, pollMinutes, glowStrength)
        }
    }
}
