/*
 * Keeps the app language in the app_settings preferences, limited to the SUPPORTED codes with
 * DEFAULT as the fallback. Changes and explicit requests push that code into AppCompat's per-app
 * locale list. wrap builds a context whose configuration, and the JVM default locale, follow the
 * stored code. The file helpers map a code to its language JSON asset.
 */
package com.example.pulseunit

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object AppLocaleHelper {

    private const val PREFS = "app_settings"
    private const val KEY_LANGUAGE = "app_language"
    const val DEFAULT = "de"
    val SUPPORTED = listOf("de", "en")

    fun getLanguage(context: Context): String {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, DEFAULT) ?: DEFAULT
        // A stored code outside SUPPORTED, such as "fr", is read as DEFAULT.
        return if (stored in SUPPORTED) stored else DEFAULT
    }

    fun setLanguage(context: Context, code: String) {
        val normalized = if (code in SUPPORTED) code else DEFAULT
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LANGUAGE, normalized)
            .apply()
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(normalized)
        )
    }

    fun applyStoredLocale(context: Context) {
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(getLanguage(context))
        )
    }

    fun wrap(context: Context): Context {
        val locale = Locale.forLanguageTag(getLanguage(context))
        // This changes the process-wide default Locale, not only the returned context.
        Locale.setDefault(locale)
        val config = context.resources.configuration
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * Any code other than "en", including unsupported ones, gets langDE.json.
     */
    fun moduleLangFile(code: String): String =
        if (code == "en") "langEN.json" else "langDE.json"

    fun hubLangFile(code: String): String =
        if (code == "en") "hub/langEN.json" else "hub/langDE.json"
}
