/*
 * Checks that only supported language codes survive: an unknown code, whether set or found stored,
 * makes getLanguage answer German, and hubLangFile maps it to the German hub file.
 */
package com.example.pulseunit

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLocaleHelperTest {

    @Test
    fun unsupportedCodesFallBackToGerman() {
        val context = RuntimeEnvironment.getApplication()
        AppLocaleHelper.setLanguage(context, "en")
        assertEquals("en", AppLocaleHelper.getLanguage(context))
        AppLocaleHelper.setLanguage(context, "fr")
        assertEquals("de", AppLocaleHelper.getLanguage(context))

        // Writes the preference directly, past setLanguage, so that the fallback when reading is
        // tested on its own.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_language", "xx").commit()
        assertEquals("de", AppLocaleHelper.getLanguage(context))
        assertEquals("hub/langDE.json", AppLocaleHelper.hubLangFile("fr"))
    }
}
