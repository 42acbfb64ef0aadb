/*
 * Shared helpers for the Robolectric tests, which run the app against module devices served by the
 * JDK's HTTP server on loopback. Module lists are stored the way the settings dialog leaves them.
 * Every script the app evaluates goes into one static list through the WebView shadow. AppDriver
 * clears that list and the pending callbacks when it is created. Its runUntil loop then gives each
 * WebView its page-load callbacks once, answers every JavaScript callback with null and steps the
 * main looper, moving the clock only while the looper is idle and the condition is not yet met.
 */
package com.example.pulseunit

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Stores the URLs as the settings dialog does once the app has merged its default module. */
fun storeModuleUrls(context: Context, urls: List<String>) {
    // The first save and the read let the store merge its default module once; saving again leaves
    // exactly the given list.
    ModuleUrlStore.setUrls(context, urls)
    ModuleUrlStore.getUrls(context)
    ModuleUrlStore.setUrls(context, urls)
}

/** A module device on a loopback address, served by the JDK's HTTP server. */
class FakeModule(
    host: String = "127.0.0.1",
    private val label: String? = "Garten",
    private val snapshot: Boolean = false,
    private val embed: Boolean = false,
) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, which url then reports.
     */
    private val server = HttpServer.create(InetSocketAddress(host, 0), 0)
    val url = "http://$host:${server.address.port}/"
    /**
     * Copy-on-write, because the server thread appends while the test thread reads.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Volatile, so a value the test sets reaches the server thread by its next snapshot answer.
     */
    @Volatile var water = 40

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests += uri.toString()
        // Both bodies are built on each request, so a changed water value shows in the next
        // answer.
        val config = """{"title_smal":"$label","icon_smal":"icon.png","icon_smal_mono":"mono.png"}"""
        val state = """{"schema":1,"items":[{"typ":"sensorWater","name":"Tank","value":$water,"value_full":80}]}"""
        // The embed probe is matched before the plain root path, which would otherwise catch it.
        when {
            uri.path == "/" && uri.query == "embed=1" && embed -> {
                exchange.responseHeaders.add("X-PulseUnit-Embed", "1")
                send(exchange, 200, "<a href=\"/details.html\">Details</a>".toByteArray())
            }
            // The root page links /fav.png, the icon used when a module has no config.
            uri.path == "/" -> send(exchange, 200, "<html><link rel=\"icon\" href=\"/fav.png\"></html>".toByteArray())
            uri.path == "/configMainAppPulseUnit.json" && label != null -> send(exchange, 200, config.toByteArray())
            uri.path == "/stateSnapshot.json" && snapshot -> send(exchange, 200, state.toByteArray())
            // Every .png path, config icons and favicon alike, gets the same 8 by 8 image.
            uri.path.endsWith(".png") -> send(exchange, 200, PNG)
            else -> send(exchange, 404, ByteArray(0))
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        // The JDK server reads a length of -1 as no body, while 0 would mean chunked, so an empty
        // 404 passes -1.
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        // A black 8 by 8 RGB PNG, made once with ImageIO.
        val PNG: ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
    }
}

/** Records every script that the app evaluates in a WebView, and its callback, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Scripts are only recorded, not run, and each callback is kept for AppDriver to answer.
     */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        callback?.let { callbacks += it }
    }

    companion object {
        /**
         * Static, so shared by all WebViews and all tests; AppDriver clears both lists when it is
         * created.
         */
        val scripts = mutableListOf<String>()
        val callbacks = mutableListOf<ValueCallback<String>>()
    }
}

/**
 * Plays the host for MainActivity under Robolectric: every WebView load gets its page-load
 * callbacks, every evaluateJavascript callback an answer, and the main looper and its clock run.
 */
class AppDriver(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    /**
     * Clears the shared list so that lastScript sees only scripts from this run.
     */
    val scripts = RecordingWebView.scripts.apply { clear() }
    init { RecordingWebView.callbacks.clear() }
    /**
     * WebViews that already got their page-load callbacks; each gets them only once, not again for
     * later loads.
     */
    private val loading = HashSet<WebView>()

    val webView: WebView get() = activity.findViewById(R.id.webView)
    /**
     * The first child of the modal host, or null while no dialog is open.
     */
    val modal: WebView? get() = activity.findViewById<FrameLayout>(R.id.modalWebViewHost).getChildAt(0) as WebView?
    val bridge: WebAppBridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppBridge
    private val loader: WebView get() = activity.findViewById(R.id.moduleLoaderWebView)

    private fun answer() {
        // listOfNotNull skips the modal while there is none.
        for (web in listOfNotNull(webView, loader, modal)) {
            val shadow = shadowOf(web)
            if (loading.add(web)) {
                // Besides Robolectric's own success callbacks, onPageStarted and onPageFinished
                // are called for the last loaded URL, if there is one.
                shadow.performSuccessfulPageLoadClientCallbacks()
                shadow.lastLoadedUrl?.let {
                    shadow.webViewClient.onPageStarted(web, it, null)
                    shadow.webViewClient.onPageFinished(web, it)
                }
            }
        }
        // Answers callbacks in arrival order with the JSON text null; callbacks added meanwhile
        // are drained by the same loop.
        while (RecordingWebView.callbacks.isNotEmpty()) RecordingWebView.callbacks.removeAt(0).onReceiveValue("null")
    }

    /**
     * Each idle pass sleeps 5 ms of real time and moves the clock 20 ms, so delayed tasks come due
     * while the real deadline bounds the wait.
     */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            answer()
            if (!looper.isIdle) {
                looper.runOneTask()
                continue
            }
            // done is checked only when no task is pending, so posted work has run before the test
            // goes on.
            if (done()) return
            check(System.nanoTime() < deadline) { "timed out; scripts: $scripts" }
            // The short real sleep gives the server and background threads time to answer.
            Thread.sleep(5)
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        }
    }

    /** Runs [action] and then the main looper until the module refresh that it starts has ended. */
    fun refresh(action: () -> Unit = {}) {
        // Reads the activity's private moduleRefreshJob by reflection; the refresh has ended once
        // a different job is there and it has completed.
        val before = ReflectionHelpers.getField<Job?>(activity, "moduleRefreshJob")
        action()
        runUntil { ReflectionHelpers.getField<Job?>(activity, "moduleRefreshJob").let { it !== before && it?.isCompleted == true } }
    }

    fun lastScript(prefix: String): String? = scripts.lastOrNull { it.startsWith(prefix) }

    fun visible(id: Int): Boolean = activity.findViewById<View>(id).visibility == View.VISIBLE

    companion object {
        /** Starts MainActivity with the startup refresh done; the release check goes to [releaseUrl]. */
        fun start(releaseUrl: String = "http://127.0.0.1:1/release.json"): AppDriver {
            System.setProperty("pulseunit.releaseUrl", releaseUrl)
            // The property is set before the activity is built, so its release check uses this
            // URL.
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { refresh() }
        }
    }
}
