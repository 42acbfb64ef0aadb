package com.example.pulseunit

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app with Robolectric as its host; kept out of the normal test run. With the
 * stand-ins of stubs/ running (see the README):
 *
 *     mvn -q test -Dtest=AppStart -Dpulseunit.modules=http://127.0.0.1:8081/,http://localhost:8082/ \
 *         -Dpulseunit.releaseUrl=http://127.0.0.1:8090/release.json
 *
 * It stores the module URLs as the settings dialog would, starts MainActivity, plays the WebViews
 * and the clock until the startup refresh has ended and the splash is gone, then prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val urls = System.getProperty("pulseunit.modules", "").split(',').filter { it.isNotBlank() }
        storeModuleUrls(RuntimeEnvironment.getApplication(), urls)
        val app = AppDriver.start(System.getProperty("pulseunit.releaseUrl", "http://127.0.0.1:8090/release.json"))
        app.runUntil { !app.visible(R.id.splashOverlay) }
        // The update dialog opens once the release check has answered; without an update this waits 3 s.
        runCatching { app.runUntil(timeoutMs = 3_000) { app.lastScript("setUpdateInfo") != null } }

        val activity = app.activity
        val footer = activity.findViewById<LinearLayout>(R.id.footerModuleContainer)
        println("header: " + activity.findViewById<TextView>(R.id.tvHeaderLabel).text)
        println("splash gone: " + !app.visible(R.id.splashOverlay))
        for (i in 0 until footer.childCount) {
            println("footer module: " + footer.getChildAt(i).findViewById<TextView>(R.id.tvModuleLabel).text)
        }
        println("loader: " + app.lastScript("updateModuleLoaderProgress"))
        println("main page: " + shadowOf(app.webView).lastLoadedUrl)
        println("home layout: " + app.bridge.getHomeLayoutJson().replace(Regex("base64,[^\"]+"), "base64,…"))
        println("dashboard: " + app.bridge.getDashboardJson())
        println("update dialog: " + (app.lastScript("setUpdateInfo") ?: "none"))
    }
}
