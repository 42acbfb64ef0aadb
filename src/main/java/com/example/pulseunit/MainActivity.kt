/*
 * Hosts a web-based hub and module pages in one activity, keeping a splash overlay up until the
 * bundled hub page loads (or a timeout passes) and at least the minimum splash time has elapsed.
 * After startup, a module refresh through ModuleRegistry shows progress in a separate loader
 * WebView, then rebuilds the footer buttons and presents the home hub. The main WebView switches
 * between the hub and a module's page, driven by currentScreen and currentModuleId, which most
 * callbacks check before acting. A lazily created modal WebView shows the settings, version and
 * update pages. Native code sends data to every page with evaluateJavascript and JSONObject.quote,
 * and pages call back through WebAppBridge into the public methods.
 */
package com.example.pulseunit

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Asset URLs for the bundled pages. LOADER_PAGE is the key kept in contentLoadingReasons while
     * the main WebView is loading.
     */
    companion object {
        private const val HUB_URL = "file:///android_asset/hub/index.html"
        private const val SETTINGS_MODAL_URL = "file:///android_asset/hub/settings-modal.html"
        private const val VERSION_MODAL_URL = "file:///android_asset/hub/version-modal.html"
        private const val UPDATE_MODAL_URL = "file:///android_asset/hub/update-modal.html"
        private const val MODULE_LOADER_URL = "file:///android_asset/hub/module-loader.html"
        private const val LOADER_PAGE = "page_load"

        /**
         * The splash stays at least 3000 ms. The 12000 ms limit is when the startup fallback stops
         * waiting for the hub page.
         */
        private const val SPLASH_MIN_DURATION_MS = 3000L
        private const val SPLASH_MAX_WAIT_MS = 12_000L
    }

    private enum class Screen { HOME, MODULE }

    private enum class ModalScreen { NONE, SETTINGS, VERSION, UPDATE }

    /**
     * Visible while keepSystemSplash is set or less than the minimum time has passed. For example,
     * clearing the flag at 1200 ms still leaves the overlay up until 3000 ms.
     */
    private fun isSplashVisible(): Boolean {
        val timeElapsed = (SystemClock.elapsedRealtime() - splashStartedAtMs) >= SPLASH_MIN_DURATION_MS
        return keepSystemSplash || !timeElapsed
    }

    private lateinit var headerBar: View
    private lateinit var footerBar: View
    private lateinit var tvHeaderLabel: TextView
    private lateinit var footerModuleContainer: LinearLayout

    /**
     * Modal state: modalLoadedUrl lets a reopened modal skip reloading its page, and modalReady is
     * false from a new loadUrl until that page finishes.
     */
    private var modalWebView: WebView? = null
    private var modalScreen = ModalScreen.NONE
    private var modalReady = false
    private var modalLoadedUrl: String? = null
    /**
     * Set from the release check. The flag limits the update modal to one showing per activity
     * instance.
     */
    private var pendingAppUpdate: ReleaseChecker.AppReleaseInfo? = null
    private var updateDialogShownThisSession = false
    private lateinit var splashOverlay: View
    private lateinit var contentFrame: FrameLayout
    private lateinit var mainContentHost: FrameLayout
    private lateinit var modalWebViewHost: FrameLayout
    private lateinit var contentLoader: View
    private lateinit var loaderSpinnerPanel: View
    private lateinit var moduleLoaderWebView: WebView
    private lateinit var webView: WebView

    /**
     * The setup flag makes the loader WebView configure and load once. The reset flag holds a
     * requested reset until the loader page has finished loading.
     */
    private var moduleLoaderWebViewSetup = false
    private var moduleLoaderReady = false
    private var moduleLoaderResetPending = false
    /**
     * activeModuleRefreshId is bumped by every refresh coroutine so older ones can tell they were
     * superseded. moduleRefreshProgressId filters their progress callbacks the same way.
     */
    private var activeModuleRefreshId = 0
    private var moduleRefreshProgressId = 0
    private var currentScreen = Screen.HOME
    private var currentModuleId: String? = null
    /**
     * Cleared once the hub page finishes or fails, or when the fallback timer fires.
     * pendingStartupRefresh makes the first of those run the startup module refresh exactly once.
     */
    private var keepSystemSplash = true
    private val splashStartedAtMs = SystemClock.elapsedRealtime()
    private var pendingStartupRefresh = true
    private var loadErrorShown = false
    /**
     * The content loader hides only when this set is empty. Being a set, repeated adds of the same
     * reason are undone by a single remove.
     */
    private val contentLoadingReasons = mutableSetOf<String>()
    private var moduleRefreshJob: Job? = null
    private var dashboardPollJob: Job? = null
    private var homeRefreshJob: Job? = null

    /**
     * Wrapping the base context applies the stored app language, so recreate() after a language
     * change picks it up.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The system splash is released immediately. The in-layout splashOverlay, timed by
        // isSplashVisible, covers startup instead.
        val splashScreen = installSplashScreen()
        splashScreen.setKeepOnScreenCondition { false }
        super.onCreate(savedInstanceState)

        // Draws behind the system bars. applySystemBarInsets pads the header and footer to
        // compensate.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        splashOverlay = findViewById(R.id.splashOverlay)
        findViewById<TextView>(R.id.tvSplashVersion).text =
            getString(R.string.version_label, localVersionName())
        splashOverlay.bringToFront()
        updateSplashOverlay()

        headerBar = findViewById(R.id.headerBar)
        footerBar = findViewById(R.id.footerBar)
        tvHeaderLabel = findViewById(R.id.tvHeaderLabel)
        footerModuleContainer = findViewById(R.id.footerModuleContainer)
        contentLoader = findViewById(R.id.contentLoader)
        loaderSpinnerPanel = findViewById(R.id.loaderSpinnerPanel)
        webView = findViewById(R.id.webView)
        moduleLoaderWebView = findViewById(R.id.moduleLoaderWebView)
        modalWebViewHost = findViewById(R.id.modalWebViewHost)
        mainContentHost = findViewById(R.id.mainContentHost)
        contentFrame = findViewById(R.id.contentFrame)

        applySystemBarInsets()

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.defaultTextEncodingName = Charsets.UTF_8.name()
        // Exposes the bridge to hub and module pages under the JavaScript name AndroidBridge.
        webView.addJavascriptInterface(WebAppBridge(this), "AndroidBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Only top-level navigations are checked, so subframe and resource requests load
                // normally.
                if (request?.isForMainFrame != true) return false
                val url = request.url?.toString() ?: return false
                return handleMainWebViewNavigation(url)
            }

            // Older WebView versions call this overload, so it routes through the same home-URL
            // check.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val target = url ?: return false
                return handleMainWebViewNavigation(target)
            }

            // Resetting the flag lets each new page load show at most one error toast.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadErrorShown = false
                if (currentScreen == Screen.MODULE) {
                    showPageLoader()
                }
            }

            // The loader is hidden before the screen check, so module pages clear it too. The
            // first hub finish ends the splash and starts the module refresh. Later hub finishes
            // only re-run hub init and restart polling.
            override fun onPageFinished(view: WebView?, url: String?) {
                hideContentLoader(LOADER_PAGE)
                if (currentScreen != Screen.HOME) return
                if (pendingStartupRefresh) {
                    pendingStartupRefresh = false
                    keepSystemSplash = false
                    dismissSplashIfReady()
                    refreshModules(showHomeAfter = false)
                } else {
                    runInitHub()
                }
            }

            // A failed hub load during startup still runs the refresh so the splash cannot hang. A
            // module page failure shows one toast per load.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                hideContentLoader(LOADER_PAGE)
                if (currentScreen == Screen.HOME && pendingStartupRefresh && request.isForMainFrame) {
                    pendingStartupRefresh = false
                    keepSystemSplash = false
                    dismissSplashIfReady()
                    refreshModules(showHomeAfter = false)
                    return
                }
                if (currentScreen == Screen.MODULE && request.isForMainFrame && !loadErrorShown) {
                    loadErrorShown = true
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.error_esp_unreachable),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        findViewById<View>(R.id.btnFooterHome).setOnClickListener { showHome() }
        findViewById<ImageView>(R.id.ivRefresh).setOnClickListener { reloadCurrentContent() }
        findViewById<ImageView>(R.id.ivSettings).setOnClickListener { showSettingsDialog() }
        findViewById<ImageView>(R.id.ivAppIcon).setOnClickListener { showVersionDialog() }

        // Back closes a visible modal first, then leaves a module for home, and only finishes the
        // activity from the home screen.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (modalWebView?.visibility == View.VISIBLE) {
                        hideModal()
                        return
                    }
                    if (currentScreen == Screen.MODULE) {
                        showHome()
                        return
                    }
                    finish()
                }
            }
        )

        currentScreen = Screen.HOME
        webView.loadUrl(HUB_URL)

        // The release result is stored, then maybeShowPendingUpdate decides whether to show it. If
        // the splash is still visible, it waits for updateSplashOverlay to call it again.
        lifecycleScope.launch {
            pendingAppUpdate = ReleaseChecker.checkForUpdate(this@MainActivity)
            runOnUiThread {
                maybeShowPendingUpdate()
            }
        }

        // Fallback in case the hub page never finishes loading.
        lifecycleScope.launch {
            // Runs only if nothing cleared keepSystemSplash within 12000 ms. If the hub callbacks
            // never ran, the startup refresh is triggered here.
            delay(SPLASH_MAX_WAIT_MS)
            if (!isFinishing && keepSystemSplash) {
                keepSystemSplash = false
                dismissSplashIfReady()
                if (pendingStartupRefresh) {
                    pendingStartupRefresh = false
                    refreshModules(showHomeAfter = false)
                }
            }
        }
    }

    /**
     * Re-checks itself while the splash is visible. At 2800 ms elapsed it waits 200 ms, and at 500
     * ms it waits the 500 ms cap. Once the minimum time has passed but the flag is still set,
     * remaining is negative and it polls every 16 ms. When the overlay hides, a pending update is
     * offered.
     */
    private fun updateSplashOverlay() {
        if (!::splashOverlay.isInitialized) return
        splashOverlay.visibility = if (isSplashVisible()) View.VISIBLE else View.GONE
        if (isSplashVisible()) {
            val remaining = SPLASH_MIN_DURATION_MS - (SystemClock.elapsedRealtime() - splashStartedAtMs)
            splashOverlay.postDelayed({ updateSplashOverlay() }, remaining.coerceIn(16L, 500L))
        } else {
            maybeShowPendingUpdate()
        }
    }

    /**
     * Only re-evaluates the overlay, which disappears once both the flag and the elapsed time
     * allow it.
     */
    private fun dismissSplashIfReady() {
        updateSplashOverlay()
    }

    /**
     * Returning to home pulls fresh snapshots into the page when any exist. Polling restarts
     * either way and stops again in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (currentScreen == Screen.HOME && ModuleRegistry.hasAnySnapshot()) {
            lifecycleScope.launch {
                ModuleRegistry.refreshSnapshotsOnly(this@MainActivity)
                updateDashboardValuesOnly()
            }
        }
        syncDashboardPolling()
    }

    override fun onPause() {
        stopDashboardPolling()
        super.onPause()
    }

    /**
     * Does nothing off the home screen. Otherwise it fetches snapshots, then pushes them to the
     * hub.
     */
    fun refreshDashboardValues() {
        if (currentScreen != Screen.HOME) return
        lifecycleScope.launch {
            ModuleRegistry.refreshSnapshotsOnly(this@MainActivity)
            updateDashboardValuesOnly()
        }
    }

    /**
     * The JSON text is quoted into a JavaScript string literal and parsed in the page, so the hub
     * page must define updateDashboardValues.
     */
    fun updateDashboardValuesOnly() {
        if (currentScreen != Screen.HOME || !ModuleRegistry.hasAnySnapshot()) return
        val payload = JSONObject.quote(ModuleRegistry.toDashboardJson())
        webView.evaluateJavascript("updateDashboardValues(JSON.parse($payload))", null)
    }

    private fun stopDashboardPolling() {
        dashboardPollJob?.cancel()
        dashboardPollJob = null
    }

    /**
     * Always cancels any previous poller, so at most one runs. The interval is read on each loop,
     * so a changed setting applies from the next wait. The loop stops itself when the screen
     * leaves home.
     */
    private fun syncDashboardPolling() {
        stopDashboardPolling()
        if (currentScreen != Screen.HOME || !ModuleRegistry.hasAnySnapshot()) return
        dashboardPollJob = lifecycleScope.launch {
            while (isActive) {
                delay(AppSettingsStore.getSnapshotPollIntervalMs(this@MainActivity))
                if (currentScreen != Screen.HOME) break
                ModuleRegistry.refreshSnapshotsOnly(this@MainActivity)
                updateDashboardValuesOnly()
            }
        }
    }

    private fun runInitHub() {
        // Polling is restarted from the script callback, i.e. once the hub page handles scripts.
        webView.evaluateJavascript("") {
            syncDashboardPolling()
        }
    }

    /**
     * Ignores unknown or offline modules.
     */
    fun openModule(moduleId: String) {
        val module = ModuleRegistry.getModule(moduleId)
        if (module?.online != true) return
        showModule(moduleId)
    }

    fun hideVersionDialog() {
        hideModal()
    }

    fun hideUpdateDialog() {
        hideModal()
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. If starting it throws, for example when
     * no handler exists, a short failure toast is shown instead.
     */
    fun openUpdateDownload(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            Toast.makeText(
                this@MainActivity,
                getString(R.string.update_download_started),
                Toast.LENGTH_LONG
            ).show()
        } catch (_: Exception) {
            Toast.makeText(
                this@MainActivity,
                getString(R.string.update_download_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun hideSettingsDialog() {
        hideModal()
    }

    /**
     * The modal closes first. The activity is recreated only when the chosen code differs from the
     * stored language.
     */
    fun saveAppLanguage(code: String) {
        hideSettingsDialog()
        val current = AppLocaleHelper.getLanguage(this@MainActivity)
        if (code == current) return
        AppLocaleHelper.setLanguage(this@MainActivity, code)
        recreate()
    }

    /**
     * Stores the parsed, normalized list, then leaves any module page and reruns the module
     * refresh.
     */
    fun saveModuleUrls(json: String) {
        hideSettingsDialog()
        ModuleUrlStore.setUrls(this@MainActivity, parseModuleUrls(json))
        reloadHomeModules(navigateHomeFirst = true)
    }

    /**
     * If either store setter rejects its value, the method returns with the dialog still open. The
     * poll value is already saved when only the glow value is rejected. URLs are saved before the
     * language check so a recreate keeps them. With neither language nor URLs changed, only the
     * glow is pushed to the page and polling restarts with the new interval.
     */
    fun saveSettings(
        urlsJson: String,
        lang: String,
        pollMinutes: Int,
        glowStrength: Int
    ) {
        if (!AppSettingsStore.setSnapshotPollMinutes(this@MainActivity, pollMinutes)) return
        if (!AppSettingsStore.setDashboardGlowStrength(this@MainActivity, glowStrength)) return
        hideSettingsDialog()
        val urls = parseModuleUrls(urlsJson)
        val prevUrls = ModuleUrlStore.getUrls(this@MainActivity)
        ModuleUrlStore.setUrls(this@MainActivity, urls)
        val languageChanged = lang != AppLocaleHelper.getLanguage(this@MainActivity)
        if (languageChanged) {
            AppLocaleHelper.setLanguage(this@MainActivity, lang)
            recreate()
            return
        }
        if (urls != prevUrls) {
            reloadHomeModules(navigateHomeFirst = true)
        } else {
            webView.evaluateJavascript(
                "window.applyDashboardGlowStrength && applyDashboardGlowStrength(${
                    AppSettingsStore.getDashboardGlowStrength(this@MainActivity)
                })",
                null
            )
            syncDashboardPolling()
        }
    }

    /**
     * Created once and added to modalWebViewHost, with a transparent background and the same
     * bridge. Its onPageFinished marks the page ready and fills it for whichever modal is showing.
     */
    private fun ensureModalWebView(): WebView {
        modalWebView?.let { return it }
        val wv = WebView(this).apply {
            setBackgroundColor(0x00000000)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.defaultTextEncodingName = Charsets.UTF_8.name()
            addJavascriptInterface(WebAppBridge(this@MainActivity), "AndroidBridge")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    modalReady = true
                    if (visibility == View.VISIBLE) {
                        when (modalScreen) {
                            ModalScreen.SETTINGS -> injectSettingsIntoModal()
                            ModalScreen.VERSION -> injectVersionIntoModal()
                            ModalScreen.UPDATE -> pendingAppUpdate?.let { injectUpdateIntoModal(it) }
                            else -> {}
                        }
                    }
                }
            }
        }
        modalWebViewHost.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        modalWebView = wv
        return wv
    }

    /**
     * Three cases. A different URL loads and is filled in onPageFinished. The same URL that is
     * ready is filled at once. The same URL still loading gets filled when that load finishes.
     * Opening settings and then version loads the version page, and reopening version fills it
     * immediately.
     */
    private fun openModal(screen: ModalScreen, url: String) {
        modalScreen = screen

        modalWebViewHost.visibility = View.VISIBLE
        modalWebViewHost.bringToFront()
        val wv = ensureModalWebView().apply {
            visibility = View.VISIBLE
            bringToFront()
        }
        if (modalLoadedUrl != url) {
            modalReady = false
            modalLoadedUrl = url
            wv.loadUrl(url)
        } else if (modalReady) {
            when (screen) {
                ModalScreen.SETTINGS -> injectSettingsIntoModal()
                ModalScreen.VERSION -> injectVersionIntoModal()
                ModalScreen.UPDATE -> pendingAppUpdate?.let { injectUpdateIntoModal(it) }
                else -> {}
            }
        }
    }

    /**
     * The WebView and modalLoadedUrl are kept, so reopening the same modal skips the page load.
     */
    private fun hideModal() {
        modalScreen = ModalScreen.NONE
        modalWebView?.visibility = View.GONE
        modalWebViewHost.visibility = View.GONE
    }

    /**
     * One-time setup of the loader WebView. It gets no bridge and only receives scripts. A reset
     * requested before its page finished is applied in onPageFinished.
     */
    private fun ensureModuleLoaderWebViewSetup() {
        if (moduleLoaderWebViewSetup) return
        moduleLoaderWebViewSetup = true
        moduleLoaderWebView.apply {
            setBackgroundColor(0x00000000)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.defaultTextEncodingName = Charsets.UTF_8.name()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    moduleLoaderReady = true
                    if (visibility == View.VISIBLE && moduleLoaderResetPending) {
                        applyModuleLoaderReset()
                    }
                }
            }
            loadUrl(MODULE_LOADER_URL)
        }
    }

    /**
     * The header top padding becomes the status bar height plus 8dp, and the footer bottom padding
     * becomes the navigation bar height plus 8dp. The insets are returned unchanged for child
     * views.
     */
    private fun applySystemBarInsets() {
        val root = findViewById<View>(R.id.rootLayout)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            headerBar.setPadding(
                headerBar.paddingLeft,
                bars.top + dp(8),
                headerBar.paddingRight,
                headerBar.paddingBottom
            )
            footerBar.setPadding(
                footerBar.paddingLeft,
                dp(8),
                footerBar.paddingRight,
                bars.bottom + dp(8)
            )
            insets
        }
    }

    /**
     * Truncates toward zero. At density 2.75, 8dp gives 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun showContentLoader(reason: String) {
        contentLoadingReasons.add(reason)
        contentLoader.visibility = View.VISIBLE
        loaderSpinnerPanel.visibility = View.VISIBLE
    }

    /**
     * Only the spinner container is hidden. loaderSpinnerPanel keeps the visibility set in
     * showContentLoader.
     */
    private fun hideContentLoader(reason: String) {
        contentLoadingReasons.remove(reason)
        if (contentLoadingReasons.isEmpty()) {
            contentLoader.visibility = View.GONE
        }
    }

    /**
     * With reset on a loaded page, labels and the reset are sent and the WebView is shown from the
     * reset's script callback. Otherwise it is shown and onReady runs at once, with any reset
     * deferred to onPageFinished.
     */
    private fun showModuleSearchLoader(reset: Boolean = false, onReady: (() -> Unit)? = null) {
        ensureModuleLoaderWebViewSetup()
        val showWebView = {
            moduleLoaderWebView.visibility = View.VISIBLE
            onReady?.invoke()
        }
        if (reset && moduleLoaderReady) {
            moduleLoaderResetPending = false
            injectModuleLoaderLabels()
            moduleLoaderWebView.evaluateJavascript(
                "resetModuleLoader(${JSONObject.quote(getString(R.string.loader_modules_start))})"
            ) { showWebView() }
            return
        }
        // Loader page not ready yet: the reset is applied once it finishes loading.
        if (reset) moduleLoaderResetPending = true
        showWebView()
    }

    private fun hideModuleSearchLoader() {
        resetModuleLoaderUi()
        moduleLoaderWebView.visibility = View.GONE
    }

    private fun resetModuleLoaderUi() {
        if (!moduleLoaderReady) return
        moduleLoaderWebView.evaluateJavascript(
            "resetModuleLoader(${JSONObject.quote(getString(R.string.loader_modules_start))})",
            null
        )
    }

    /**
     * Suspends the refresh coroutine until the loader is shown, so progress updates reach a
     * visible page.
     */
    private suspend fun awaitModuleSearchLoaderShown(reset: Boolean = true) =
        suspendCancellableCoroutine<Unit> { cont ->
            showModuleSearchLoader(reset) { cont.resume(Unit) }
        }

    private fun applyModuleLoaderReset() {
        moduleLoaderResetPending = false
        injectModuleLoaderLabels()
        resetModuleLoaderUi()
    }

    private fun injectModuleLoaderLabels() {
        val js = "setModuleLoaderLabels(" +
            JSONObject.quote(getString(R.string.loader_modules_start)) + ", " +
            JSONObject.quote(getString(R.string.loader_no_modules)) + ")"
        moduleLoaderWebView.evaluateJavascript(js, null)
    }

    private fun showPageLoader() {
        showContentLoader(LOADER_PAGE)
    }

    /**
     * Progress from a superseded refresh is dropped. Zero modules shows the no-modules title at
     * 100%. Otherwise each module takes an equal share plus its step fraction. For module 2 of 4
     * at LOADING_ICONS: (2 - 1 + 0.68) / 4 * 100 = 42. Scripts are sent only while the loader is
     * visible.
     */
    private fun updateModuleRefreshProgress(progress: ModuleRefreshProgress, refreshId: Int) {
        if (refreshId != moduleRefreshProgressId) return
        val (title, detail, percent) = when {
            progress.moduleCount == 0 -> Triple(
                getString(R.string.loader_no_modules),
                "",
                100
            )
            else -> {
                val stepFraction = when (progress.step) {
                    ModuleLoadStep.CHECKING -> 0f
                    ModuleLoadStep.LOADING_CONFIG -> 0.34f
                    ModuleLoadStep.LOADING_ICONS -> 0.68f
                    ModuleLoadStep.FINISHED -> 1f
                }
                val percent = (
                    ((progress.moduleIndex - 1 + stepFraction) / progress.moduleCount) * 100f
                    ).toInt().coerceIn(0, 100)
                Triple(
                    getString(R.string.loader_module_progress, progress.moduleIndex, progress.moduleCount),
                    getString(
                        R.string.loader_module_detail,
                        formatLoaderUrl(progress.url),
                        getString(loaderStepLabel(progress.step))
                    ),
                    percent
                )
            }
        }
        if (moduleLoaderWebView.visibility == View.VISIBLE) {
            val js = "updateModuleLoaderProgress(${JSONObject.quote(title)}, ${JSONObject.quote(detail)}, $percent)"
            moduleLoaderWebView.evaluateJavascript(js, null)
        }
    }

    /**
     * Maps each load step to its localized label resource.
     */
    private fun loaderStepLabel(step: ModuleLoadStep): Int = when (step) {
        ModuleLoadStep.CHECKING -> R.string.loader_step_checking
        ModuleLoadStep.LOADING_CONFIG -> R.string.loader_step_config
        ModuleLoadStep.LOADING_ICONS -> R.string.loader_step_icons
        ModuleLoadStep.FINISHED -> R.string.loader_step_done
    }

    private fun formatLoaderUrl(url: String): String {
        val clean = url.trim().removePrefix("http://").removePrefix("https://")
        return clean.trimEnd('/')
    }

    /**
     * The refresh button reloads the open module page, or reruns the module refresh on home.
     */
    private fun reloadCurrentContent() {
        if (currentScreen == Screen.MODULE) {
            reloadCurrentModulePage()
        } else {
            reloadHomeModules()
        }
    }

    /**
     * Cancels any running module refresh first. A module screen without a matched module id goes
     * home instead of reloading.
     */
    private fun reloadCurrentModulePage() {
        moduleRefreshJob?.cancel()
        if (currentModuleId == null) {
            showHome()
            return
        }
        showPageLoader()
        webView.reload()
    }

    /**
     * navigateHomeFirst only switches state and the header off a module screen; presentHomeContent
     * then loads the hub. The loader is hidden in finally only by the newest refresh, so a
     * cancelled older job cannot hide a newer job's loader.
     */
    private fun reloadHomeModules(navigateHomeFirst: Boolean = false) {
        if (navigateHomeFirst && currentScreen == Screen.MODULE) {
            currentScreen = Screen.HOME
            currentModuleId = null
            tvHeaderLabel.setText(R.string.label_home)
            hideContentLoader(LOADER_PAGE)
        }

        moduleRefreshJob?.cancel()
        moduleRefreshJob = lifecycleScope.launch {
            // The id is taken inside the coroutine, so a refresh started later always has a higher
            // id.
            val refreshId = ++activeModuleRefreshId
            moduleRefreshProgressId = refreshId
            try {
                awaitModuleSearchLoaderShown(reset = true)
                ModuleRegistry.refresh(this@MainActivity) { progress ->
                    updateModuleRefreshProgress(progress, refreshId)
                }
                if (refreshId != activeModuleRefreshId) return@launch
                updateModuleUi()
                presentHomeContent(forceReload = true)
            } finally {
                if (refreshId == activeModuleRefreshId) {
                    hideModuleSearchLoader()
                }
            }
        }
    }

    /**
     * Shares the refresh and stale-id logic of reloadHomeModules, but also ends the splash and
     * chooses a destination afterwards. On a module screen it stays put unless that module is
     * unmatched or went offline.
     */
    private fun refreshModules(showHomeAfter: Boolean) {
        moduleRefreshJob?.cancel()
        moduleRefreshJob = lifecycleScope.launch {
            val refreshId = ++activeModuleRefreshId
            moduleRefreshProgressId = refreshId
            keepSystemSplash = false
            dismissSplashIfReady()
            try {
                awaitModuleSearchLoaderShown(reset = true)
                ModuleRegistry.refresh(this@MainActivity) { progress ->
                    updateModuleRefreshProgress(progress, refreshId)
                }
                if (refreshId != activeModuleRefreshId) return@launch
                updateModuleUi()
                when {
                    showHomeAfter -> showHome()
                    currentScreen == Screen.HOME -> presentHomeContent(forceReload = true)
                    currentScreen == Screen.MODULE -> {
                        val id = currentModuleId
                        if (id == null || !ModuleRegistry.isModuleOnline(id)) {
                            showHome()
                        }
                    }
                }
            } finally {
                if (refreshId == activeModuleRefreshId) {
                    hideModuleSearchLoader()
                }
            }
        }
    }

    /**
     * Rebuilds the footer from scratch with one button per online module. Each label is truncated
     * for display while the full text goes to accessibility descriptions.
     */
    private fun updateModuleUi() {
        footerModuleContainer.removeAllViews()

        for (module in ModuleRegistry.getOnlineModules()) {
            val item = layoutInflater.inflate(R.layout.item_footer_module, footerModuleContainer, false)
            val btn = item.findViewById<ImageButton>(R.id.btnModule)
            val lbl = item.findViewById<TextView>(R.id.tvModuleLabel)
            val fullLabel = module.label ?: getString(R.string.label_module_fallback)
            val shortLabel = LabelFormatter.truncate(fullLabel, LabelFormatter.FOOTER_MAX_LENGTH)
            btn.contentDescription = fullLabel
            lbl.text = shortLabel
            lbl.contentDescription = fullLabel

            val icon = module.iconMono
            if (icon != null) btn.setImageBitmap(icon) else btn.setImageResource(R.drawable.ic_module_fallback_mono)

            btn.setOnClickListener { showModule(module.id) }

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(6) }
            item.layoutParams = lp
            footerModuleContainer.addView(item)
        }

        // Keeps the header in step with a possibly renamed module after a refresh.
        if (currentScreen == Screen.MODULE && currentModuleId != null) {
            tvHeaderLabel.text = ModuleRegistry.getModuleLabel(currentModuleId!!)
                ?: getString(R.string.label_module_fallback)
        }
        if (currentScreen == Screen.HOME) {
            presentHomeContent(forceReload = false)
        }
    }

    /**
     * With forceReload false and a file: page already loaded, it re-runs hub init instead of
     * reloading. Anything else, including an empty URL, loads the hub with the page loader shown.
     */
    private fun presentHomeContent(forceReload: Boolean) {
        if (currentScreen != Screen.HOME) return
        mainContentHost.visibility = View.VISIBLE
        val current = webView.url.orEmpty()
        if (!forceReload && current.isNotBlank() && webView.url?.startsWith("file:") == true) {
            runInitHub()
            hideContentLoader(LOADER_PAGE)
            return
        }
        showPageLoader()
        webView.loadUrl(HUB_URL)
    }

    /**
     * appHome links go home, module root URLs are ignored here, and any other URL opens full
     * screen tagged with fromHome=1.
     */
    fun openEmbedUrlFromHub(url: String) {
        if (url.isBlank()) return
        if (isAppHomeUrl(url)) {
            showHome()
            return
        }
        if (!isModuleRootUrl(url)) {
            openUrlInModuleFullscreen(url, fromHome = true)
        }
    }

    /**
     * The page receives the body as Base64 and must decode it. The call is skipped silently when
     * the page has not defined __puFetchCbB64.
     */
    fun deliverFetchTextAsync(callbackId: String, body: String) {
        if (!::webView.isInitialized) return
        // Base64 keeps the body safe to embed in the script string.
        val b64 = Base64.encodeToString(body.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val js = "window.__puFetchCbB64 && window.__puFetchCbB64(" +
            JSONObject.quote(callbackId) + ", " + JSONObject.quote(b64) + ")"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Returning true cancels the WebView navigation. Only URLs with appHome=1 are intercepted.
     */
    private fun handleMainWebViewNavigation(url: String): Boolean {
        if (isAppHomeUrl(url)) {
            showHome()
            return true
        }
        return false
    }

    private fun isAppHomeUrl(url: String): Boolean =
        Uri.parse(url).getQueryParameter("appHome") == "1"

    private fun isModuleRootUrl(url: String): Boolean {
        val path = Uri.parse(url).path.orEmpty().trimEnd('/').lowercase()
        return path.isEmpty() || path == "/index.html" || path == "index.html"
    }

    /**
     * Drops every parameter named embed in any letter case and re-appends the others in order,
     * keeping repeated values.
     */
    private fun stripEmbedQuery(url: String): String {
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name.equals("embed", ignoreCase = true)) continue
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
        return builder.build().toString()
    }

    private fun withFromHome(url: String): String {
        val uri = Uri.parse(stripEmbedQuery(url))
        if (uri.getQueryParameter("fromHome") == "1") return uri.toString()
        val builder = uri.buildUpon()
        builder.appendQueryParameter("fromHome", "1")
        return builder.build().toString()
    }

    /**
     * Compares hosts only, case-insensitively, against each module's request URL and configured
     * URL. Ports are ignored and the first match wins.
     */
    private fun findModuleForUrl(url: String): ModuleState? {
        val host = Uri.parse(url).host?.lowercase() ?: return null
        for (module in ModuleRegistry.modules) {
            val requestHost = Uri.parse(module.requestUrl).host?.lowercase()
            val configuredHost = Uri.parse(module.url).host?.lowercase()
            if (requestHost == host || configuredHost == host) return module
        }
        return null
    }

    /**
     * Stops home work before switching. When no module matches, currentModuleId stays null, so a
     * later refresh sends the user home.
     */
    private fun openUrlInModuleFullscreen(url: String, fromHome: Boolean) {
        stopDashboardPolling()
        homeRefreshJob?.cancel()
        mainContentHost.visibility = View.VISIBLE
        val targetUrl = if (fromHome) withFromHome(url) else stripEmbedQuery(url)
        val module = findModuleForUrl(targetUrl)
        currentScreen = Screen.MODULE
        currentModuleId = module?.id
        tvHeaderLabel.text = module?.label ?: getString(R.string.label_module_fallback)
        showPageLoader()
        webView.loadUrl(targetUrl)
    }

    private fun selectableItemBackground(): Int {
        val tv = TypedValue()
        theme.resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            tv,
            true
        )
        return tv.resourceId
    }

    /**
     * State switches before the coroutine runs. Snapshot refresh is skipped while a module refresh
     * is active because that refresh presents home content itself. On cancellation the page loader
     * is hidden and the cancellation rethrown, since presentHomeContent would not run.
     */
    private fun showHome() {
        stopDashboardPolling()
        homeRefreshJob?.cancel()
        currentScreen = Screen.HOME
        currentModuleId = null
        tvHeaderLabel.setText(R.string.label_home)
        showPageLoader()
        homeRefreshJob = lifecycleScope.launch {
            try {
                val refreshingModules =
                    moduleRefreshJob?.isActive == true
                if (!refreshingModules) {
                    ModuleRegistry.refreshSnapshotsOnly(this@MainActivity)
                }
            } catch (e: CancellationException) {
                hideContentLoader(LOADER_PAGE)
                throw e
            }
            try {
                presentHomeContent(forceReload = true)
            } catch (e: CancellationException) {
                hideContentLoader(LOADER_PAGE)
                throw e
            }
        }
    }

    /**
     * Unknown or offline modules are ignored. Otherwise home polling stops and the module's
     * request URL loads.
     */
    private fun showModule(moduleId: String) {
        stopDashboardPolling()
        homeRefreshJob?.cancel()
        val module = ModuleRegistry.getModule(moduleId) ?: return
        if (!module.online) return
        mainContentHost.visibility = View.VISIBLE
        currentScreen = Screen.MODULE
        currentModuleId = moduleId
        tvHeaderLabel.text = module.label ?: getString(R.string.label_module_fallback)
        showPageLoader()
        webView.loadUrl(module.requestUrl)
    }

    private fun showSettingsDialog() {
        openModal(ModalScreen.SETTINGS, SETTINGS_MODAL_URL)
    }

    private fun showVersionDialog() {
        openModal(ModalScreen.VERSION, VERSION_MODAL_URL)
    }

    /**
     * Called both after the release check and when the splash hides, so whichever happens last
     * shows the modal, at most once per activity instance.
     */
    private fun maybeShowPendingUpdate() {
        if (updateDialogShownThisSession) return
        if (isSplashVisible()) return
        val update = pendingAppUpdate ?: return
        updateDialogShownThisSession = true
        showUpdateDialog(update)
    }

    private fun showUpdateDialog(update: ReleaseChecker.AppReleaseInfo) {
        openModal(ModalScreen.UPDATE, UPDATE_MODAL_URL)
    }

    /**
     * Arguments are positional and must match setSettingsInfo in the settings page. The URL list
     * goes as quoted JSON text, while the poll minutes and glow strength go as bare numbers.
     */
    private fun injectSettingsIntoModal() {
        val urlsJson = JSONArray().apply {
            for (url in ModuleUrlStore.getUrls(this@MainActivity)) put(url)
        }.toString()
        val pollMinutes = AppSettingsStore.getSnapshotPollMinutes(this@MainActivity)
        val glowPercent = AppSettingsStore.getDashboardGlowStrength(this@MainActivity)
        val js = "setSettingsInfo(" +
            JSONObject.quote(getString(R.string.label_settings)) + ", " +
            JSONObject.quote(getString(R.string.label_language)) + ", " +
            JSONObject.quote(getString(R.string.label_modules)) + ", " +
            JSONObject.quote(getString(R.string.btn_add)) + ", " +
            JSONObject.quote(getString(R.string.btn_save)) + ", " +
            JSONObject.quote(getString(R.string.btn_back)) + ", " +
            JSONObject.quote(getString(R.string.btn_remove)) + ", " +
            JSONObject.quote(getString(R.string.hint_module_url)) + ", " +
            JSONObject.quote(getString(R.string.error_invalid_url)) + ", " +
            JSONObject.quote(AppLocaleHelper.getLanguage(this@MainActivity)) + ", " +
            JSONObject.quote(urlsJson) + ", " +
            JSONObject.quote(getString(R.string.settings_order_hint)) + ", " +
            JSONObject.quote(getString(R.string.label_snapshot_poll_interval)) + ", " +
            JSONObject.quote(getString(R.string.settings_snapshot_poll_hint)) + ", " +
            JSONObject.quote(getString(R.string.error_invalid_poll_interval)) + ", " +
            pollMinutes + ", " +
            JSONObject.quote(getString(R.string.label_dashboard_glow_strength)) + ", " +
            JSONObject.quote(getString(R.string.settings_dashboard_glow_hint)) + ", " +
            glowPercent + ")"
        modalWebView?.evaluateJavascript(js, null)
    }

    /**
     * Sends the version name, numeric code, notes and close label to setVersionInfo.
     */
    private fun injectVersionIntoModal() {
        val version = localVersionName()
        val versionCode = localVersionCode()
        val js = "setVersionInfo(" +
            JSONObject.quote(version) + ", " +
            versionCode + ", " +
            JSONObject.quote(getString(R.string.version_notes)) + ", " +
            JSONObject.quote(getString(R.string.close)) + ")"
        modalWebView?.evaluateJavascript(js, null)
    }

    /**
     * Fills the update page, including the download URL its button passes back to
     * openUpdateDownload.
     */
    private fun injectUpdateIntoModal(update: ReleaseChecker.AppReleaseInfo) {
        val version = getString(
            R.string.update_version_transition,
            localVersionName(),
            update.versionName
        )
        val js = "setUpdateInfo(" +
            JSONObject.quote(getString(R.string.update_title)) + ", " +
            JSONObject.quote(version) + ", " +
            JSONObject.quote(getString(R.string.update_notes_title)) + ", " +
            JSONObject.quote(update.notes) + ", " +
            JSONObject.quote(getString(R.string.update_settings_preserved)) + ", " +
            JSONObject.quote(getString(R.string.update_download)) + ", " +
            JSONObject.quote(getString(R.string.close)) + ", " +
            JSONObject.quote(update.downloadUrl) + ")"
        modalWebView?.evaluateJavascript(js, null)
    }

    /**
     * Falls back to "?" when the package info is missing or has no version name.
     */
    private fun localVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (_: Exception) {
            "?"
        }
    }

    /**
     * On API 28 and above, toInt keeps only the low 32 bits of the long version code. A failed
     * lookup yields 0.
     */
    @Suppress("DEPRECATION")
    private fun localVersionCode(): Int {
        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                info.versionCode
            }
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Each entry is normalized; entries that normalize to null are dropped and duplicates keep
     * their first position. For example, if two entries normalize to the same URL and a third to
     * null, one URL remains. Malformed JSON yields an empty list.
     */
    private fun parseModuleUrls(json: String): List<String> {
        return try {
            val arr = JSONArray(json)
            val list = LinkedHashSet<String>()
            for (i in 0 until arr.length()) {
                ModuleUrlStore.normalizeUrl(arr.optString(i, ""))?.let { list.add(it) }
            }
            list.toList()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
