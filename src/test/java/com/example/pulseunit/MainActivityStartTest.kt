package com.example.pulseunit

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val hub = "file:///android_asset/hub/index.html"
    private val modules = mutableListOf<FakeModule>()

    private fun module(host: String, label: String?, snapshot: Boolean = false, embed: Boolean = false) =
        FakeModule(host, label, snapshot, embed).also { modules += it }

    private fun startWith(vararg urls: String, releaseUrl: String = "http://127.0.0.1:1/release.json"): AppDriver {
        storeModuleUrls(RuntimeEnvironment.getApplication(), urls.toList())
        return AppDriver.start(releaseUrl)
    }

    private fun footerLabels(app: AppDriver): List<String> {
        val footer = app.activity.findViewById<LinearLayout>(R.id.footerModuleContainer)
        return (0 until footer.childCount).map {
            footer.getChildAt(it).findViewById<TextView>(R.id.tvModuleLabel).text.toString()
        }
    }

    private fun header(app: AppDriver) = app.activity.findViewById<TextView>(R.id.tvHeaderLabel).text.toString()

    @After
    fun stopModules() = modules.forEach { it.close() }

    @Test
    fun startShowsSplashVersionAndGermanHomeLabel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashOverlay).visibility)
        assertEquals("Version 1.0.0", activity.findViewById<TextView>(R.id.tvSplashVersion).text.toString())
        assertEquals("Start", activity.findViewById<TextView>(R.id.tvHeaderLabel).text.toString())
    }

    @Test
    fun hubTextsFollowTheAppLanguage() {
        val app = startWith()
        assertTrue(app.bridge.getHubLangJson().contains("Keine Module online"))

        AppLocaleHelper.setLanguage(app.activity, "en")
        assertTrue(app.bridge.getHubLangJson().contains("No modules online"))
    }

    @Test
    fun footerShowsOnlineModulesAndOpensThem() {
        val garden = module("127.0.0.1", "Gartenpumpe Nord")
        val plain = module("127.0.0.2", null)
        val app = startWith(garden.url, plain.url, "http://127.0.0.3:1/")

        assertEquals(listOf("Gartenpu..", "127.0.0.2"), footerLabels(app))
        app.activity.findViewById<LinearLayout>(R.id.footerModuleContainer).getChildAt(0)
            .findViewById<ImageButton>(R.id.btnModule).performClick()
        assertEquals(garden.url, shadowOf(app.webView).lastLoadedUrl)
        assertEquals("Gartenpumpe Nord", header(app))

        app.activity.findViewById<View>(R.id.btnFooterHome).performClick()
        app.runUntil { shadowOf(app.webView).lastLoadedUrl == hub }
        assertEquals("Start", header(app))
    }
}
