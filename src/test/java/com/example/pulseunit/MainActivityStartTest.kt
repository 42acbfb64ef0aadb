/*
 * Drives MainActivity end to end under Robolectric against FakeModule HTTP servers on loopback
 * addresses. Each test stores module URLs and starts the activity through AppDriver, so the
 * startup module refresh is already done. It then clicks views or calls the JavaScript bridge and
 * checks the header, the footer, the loaded URLs, the evaluated scripts and the stored settings.
 * Modules created through module() are collected, so stopModules closes their servers after each
 * test. The release check goes to port 1 on loopback unless a test passes its own release URL.
 */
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
    /**
     * The hub's asset page; while it is the last loaded URL, the app shows the home screen.
     */
    private val hub = "file:///android_asset/hub/index.html"
    /**
     * Every FakeModule a test starts, kept so that stopModules can close them all afterwards.
     */
    private val modules = mutableListOf<FakeModule>()

    /**
     * With a null label the module answers 404 for its config; snapshot makes it serve
     * stateSnapshot.json; embed makes it answer the embed probe.
     */
    private fun module(host: String, label: String?, snapshot: Boolean = false, embed: Boolean = false) =
        FakeModule(host, label, snapshot, embed).also { modules += it }

    /**
     * Stores the URLs in the given order and then starts the app with the startup refresh done.
     */
    private fun startWith(vararg urls: String, releaseUrl: String = "http://127.0.0.1:1/release.json"): AppDriver {
        storeModuleUrls(RuntimeEnvironment.getApplication(), urls.toList())
        return AppDriver.start(releaseUrl)
    }

    /**
     * Reads the label of each module button in the footer, in child order.
     */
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
        // Built directly, without AppDriver, so the splash is checked right after setup, while the
        // header already shows the German home label.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashOverlay).visibility)
        assertEquals("Version 1.0.0", activity.findViewById<TextView>(R.id.tvSplashVersion).text.toString())
        assertEquals("Start", activity.findViewById<TextView>(R.id.tvHeaderLabel).text.toString())
    }

    @Test
    fun hubTextsFollowTheAppLanguage() {
        val app = startWith()
        assertTrue(app.bridge.getHubLangJson().contains("Keine Module online"))

        // The next getHubLangJson call already returns English texts, without the activity being
        // recreated.
        AppLocaleHelper.setLanguage(app.activity, "en")
        assertTrue(app.bridge.getHubLangJson().contains("No modules online"))
    }

    @Test
    fun footerShowsOnlineModulesAndOpensThem() {
        val garden = module("127.0.0.1", "Gartenpumpe Nord")
        val plain = module("127.0.0.2", null)
        // The third URL has no server behind it, so it stays offline and gets no footer button.
        val app = startWith(garden.url, plain.url, "http://127.0.0.3:1/")

        // The long label is cut to 10 characters; the module without a config shows its host
        // instead.
        assertEquals(listOf("Gartenpu..", "127.0.0.2"), footerLabels(app))
        app.activity.findViewById<LinearLayout>(R.id.footerModuleContainer).getChildAt(0)
            .findViewById<ImageButton>(R.id.btnModule).performClick()
        // A footer click loads the module URL itself into the main WebView and puts the full label
        // in the header.
        assertEquals(garden.url, shadowOf(app.webView).lastLoadedUrl)
        assertEquals("Gartenpumpe Nord", header(app))

        app.activity.findViewById<View>(R.id.btnFooterHome).performClick()
        // The hub URL may not load at once, so the looper runs until it does.
        app.runUntil { shadowOf(app.webView).lastLoadedUrl == hub }
        assertEquals("Start", header(app))
    }

    @Test
    fun hubLayoutIsTilesUnlessAModuleOffersHomeContent() {
        val garden = module("127.0.0.1", "Garten")
        val app = startWith(garden.url, "http://127.0.0.3:1/")
        // One online module without snapshot or embed gives one tile carrying its icon as a PNG
        // data URL; the offline URL adds nothing.
        val tiles = JSONArray(app.bridge.getHomeLayoutJson())
        assertEquals(1, tiles.length())
        assertEquals("tile", tiles.getJSONObject(0).getString("type"))
        assertTrue(tiles.getJSONObject(0).getString("iconDataUrl").startsWith("data:image/png;base64,"))

        val cellar = module("127.0.0.2", "Keller", snapshot = true, embed = true)
        // Replaces the stored list, then clicks refresh on the home page and waits until the
        // module refresh it starts has ended.
        storeModuleUrls(app.activity, listOf(garden.url, cellar.url))
        app.refresh { app.activity.findViewById<View>(R.id.ivRefresh).performClick() }
        val layout = JSONArray(app.bridge.getHomeLayoutJson())
        // Both entries come from the cellar, embed first; the garden tile is gone once a module
        // offers home content.
        assertEquals(listOf("embed", "snapshot"), (0 until layout.length()).map { layout.getJSONObject(it).getString("type") })
        // The embed URL is the module URL with /?embed=1, the request that FakeModule answers with
        // its embed header.
        assertEquals(cellar.url.trimEnd('/') + "/?embed=1", layout.getJSONObject(0).getString("embedUrl"))

        app.bridge.openModule("127.0.0.3")
        assertEquals(hub, shadowOf(app.webView).lastLoadedUrl)
        app.bridge.openModule("127.0.0.2")
        assertEquals(cellar.url, shadowOf(app.webView).lastLoadedUrl)
    }

    @Test
    fun dashboardValuesAreFetchedAgainAndPutIntoTheHub() {
        val cellar = module("127.0.0.2", "Keller", snapshot = true)
        val app = startWith(cellar.url)
        // The served value changes only after startup, so only a new fetch can report 75.
        cellar.water = 75

        app.bridge.refreshDashboardValues()
        app.runUntil { app.lastScript("updateDashboardValues") != null }
        // The value sits inside JSON that the script carries as an escaped string, hence the
        // backslash before each quote.
        assertTrue(app.lastScript("updateDashboardValues")!!.contains("""\"value\":\"75\""""))
    }

    @Test
    fun settingsDialogShowsAndStoresTheSettings() {
        val garden = module("127.0.0.1", "Garten")
        val app = startWith(garden.url)
        app.activity.findViewById<View>(R.id.ivSettings).performClick()
        // The settings modal gets its data through setSettingsInfo once its page has loaded.
        app.runUntil { app.lastScript("setSettingsInfo") != null }
        assertEquals("file:///android_asset/hub/settings-modal.html", shadowOf(app.modal).lastLoadedUrl)
        val settings = app.lastScript("setSettingsInfo")!!
        // The port of the garden URL, taken from after its last colon, must appear along with the
        // language.
        assertTrue(settings, settings.contains("\"de\"") && settings.contains(garden.url.substringAfterLast(':').trimEnd('/')))
        // The defaults reach the dialog: 5 poll minutes and, as the last argument, a glow strength
        // of 100.
        assertTrue(settings, settings.contains(", 5, \"") && settings.endsWith(", 100)"))
        val bridge = shadowOf(app.modal).getJavascriptInterface("AndroidBridge") as WebAppBridge

        // Two saves with one value out of range each, poll 0 and then glow 101: nothing is stored,
        // and the dialog stays open.
        bridge.saveSettings("[\"x.local\"]", "de", 0, 50)
        bridge.saveSettings("[\"x.local\"]", "de", 10, 101)
        assertEquals(100, AppSettingsStore.getDashboardGlowStrength(app.activity))
        assertEquals(listOf(garden.url), ModuleUrlStore.getUrls(app.activity))
        assertTrue(app.visible(R.id.modalWebViewHost))

        app.refresh { bridge.saveSettings("[\"x.local\", \"${garden.url}\"]", "de", 10, 40) }
        assertEquals(listOf("http://x.local/", garden.url), ModuleUrlStore.getUrls(app.activity))
        assertEquals(10, AppSettingsStore.getSnapshotPollMinutes(app.activity))
        assertEquals(40, AppSettingsStore.getDashboardGlowStrength(app.activity))
        assertFalse(app.visible(R.id.modalWebViewHost))

        // Switching the language brings up a new activity instance, which the test waits for
        // before it checks the English home label.
        val german = app.activity
        bridge.saveSettings("[]", "en", 10, 40)
        app.runUntil { app.activity !== german }
        assertEquals("Home", header(app))
    }

    @Test
    fun versionDialogShowsTheManifestVersion() {
        val app = startWith()
        app.activity.findViewById<View>(R.id.ivAppIcon).performClick()
        app.runUntil { app.lastScript("setVersionInfo") != null }
        assertEquals("file:///android_asset/hub/version-modal.html", shadowOf(app.modal).lastLoadedUrl)
        // The script starts with the version name and the version code 1.
        assertTrue(app.lastScript("setVersionInfo")!!.startsWith("setVersionInfo(\"1.0.0\", 1, "))
    }

    @Test
    fun pendingUpdateOpensTheUpdateDialogOnceTheSplashIsGone() {
        // A loopback release server offers versionCode 2 of this package, so an update is pending.
        val release = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        release.createContext("/release.json") { exchange ->
            val body = """{"package":"com.example.pulseunit","versionCode":2,"version":"1.1.0","apk":"p.apk","notesDe":"Neu"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        release.start()
        try {
            val app = startWith(releaseUrl = "http://127.0.0.1:${release.address.port}/release.json")
            // Waits for the update script; the splash is already hidden by the time it runs.
            app.runUntil { app.lastScript("setUpdateInfo") != null }
            assertFalse(app.visible(R.id.splashOverlay))
            assertEquals("file:///android_asset/hub/update-modal.html", shadowOf(app.modal).lastLoadedUrl)
            val script = app.lastScript("setUpdateInfo")!!
            // The dialog shows the old and the new version joined by an arrow, and the German
            // notes.
            assertTrue(script, script.contains("\"1.0.0 → 1.1.0\"") && script.contains("\"Neu\""))

            // The bridge opens the download link as an ACTION_VIEW intent with the URL as its
            // data.
            app.bridge.openUpdateDownload("https://release.example/p.apk")
            val intent = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse("https://release.example/p.apk"), intent.data)
        } finally {
            release.stop(0)
        }
    }

    @Test
    fun refreshButtonRefreshesModulesOnHomeAndReloadsAModulePage() {
        val garden = module("127.0.0.1", "Garten")
        val app = startWith(garden.url)
        // Counts config requests before the click, so the refresh must add exactly one.
        val configRequests = garden.requests.count { it.contains("configMainAppPulseUnit") }
        val refresh = app.activity.findViewById<View>(R.id.ivRefresh)
        app.refresh { refresh.performClick() }
        assertEquals(configRequests + 1, garden.requests.count { it.contains("configMainAppPulseUnit") })

        // On a module page the same button reloads the WebView once.
        app.bridge.openModule("127.0.0.1")
        refresh.performClick()
        assertEquals(1, shadowOf(app.webView).reloadInvocations)
    }

    @Test
    fun backClosesDialogThenModulePageThenTheActivity() {
        val garden = module("127.0.0.1", "Garten")
        val app = startWith(garden.url)
        app.bridge.openModule("127.0.0.1")
        app.activity.findViewById<View>(R.id.ivSettings).performClick()

        // Back closes the dialog first and stays on the module page, the second back returns to
        // the hub, and only the third finishes the activity.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(app.visible(R.id.modalWebViewHost))
        assertEquals("Garten", header(app))
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Start", header(app))
        assertFalse(app.activity.isFinishing)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun modulePageLinkHomeAndLoadErrorToast() {
        val garden = module("127.0.0.1", "Garten")
        val app = startWith(garden.url)
        app.bridge.openModule("127.0.0.1")
        // Calls the WebViewClient directly, with a hand-made main-frame request and a connection
        // error.
        val client = shadowOf(app.webView).webViewClient
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(garden.url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // Two errors in a row show a single toast, with the German text that the module cannot be
        // reached.
        client.onReceivedError(app.webView, request, error)
        client.onReceivedError(app.webView, request, error)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Modul nicht erreichbar", ShadowToast.getTextOfLatestToast())

        // A link carrying appHome=1 is taken over and leads home; any other module page loads in
        // the WebView as usual.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, garden.url + "?appHome=1"))
        assertEquals("Start", header(app))
        assertFalse(client.shouldOverrideUrlLoading(app.webView, garden.url + "details.html"))
    }
}
