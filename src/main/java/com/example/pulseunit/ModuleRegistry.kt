/*
 * Keeps a process-wide list of module states built by probing each configured module URL over HTTP
 * and reading its config, icons, state snapshot and embed support. refresh walks the stored URLs
 * in order, runs refreshModule for each one on the IO dispatcher, and republishes the volatile
 * modules list after every module so readers see partial results. refreshSnapshotsOnly later
 * re-fetches only the snapshots of modules already marked online. The JSON builders read whatever
 * list is current and turn it into dashboard, home layout and module list payloads.
 */
package com.example.pulseunit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ModuleRegistry {
    private const val PULSE_UNIT_CONFIG = "configMainAppPulseUnit.json"
    /**
     * Used as both connect and read timeout for config, icon, snapshot and reachability requests.
     */
    private const val MODULE_CHECK_TIMEOUT_MS = 5_000
    internal const val EMBED_PROBE_TIMEOUT_MS = 2_500
    private const val EMBED_HEADER = "X-PulseUnit-Embed"
    private const val ICON_SMAL_KEY = "icon_smal"
    private const val ICON_SMAL_MONO_KEY = "icon_smal_mono"
    private const val TITLE_SMAL_KEY = "title_smal"
    private const val STATE_SNAPSHOT_PATH = "/stateSnapshot.json"

    /**
     * Volatile so a list written from a background coroutine is visible to readers on other
     * threads; each write replaces the whole list and never changes it in place.
     */
    @Volatile
    var modules: List<ModuleState> = emptyList()
        private set

    fun getModule(id: String): ModuleState? = modules.firstOrNull { it.id == id }
    fun getModuleLabel(id: String): String? = getModule(id)?.label
    fun getModuleIcon(id: String): Bitmap? = getModule(id)?.icon
    fun getModuleIconMono(id: String): Bitmap? = getModule(id)?.iconMono
    fun isModuleOnline(id: String): Boolean = getModule(id)?.online == true
    fun getOnlineModules(): List<ModuleState> = modules.filter { it.online }
    fun hasAnySnapshot(): Boolean = modules.any { it.snapshot?.items?.isNotEmpty() == true }
    fun hasAnyHomeEmbed(): Boolean = modules.any { it.online && it.supportsHomeEmbed }

    suspend fun refresh(
        context: Context,
        onProgress: ((ModuleRefreshProgress) -> Unit)? = null,
    ) {
        // With no URLs, the list is cleared and a single FINISHED progress event with count 0 and
        // an empty url is sent.
        val urls = ModuleUrlStore.getUrls(context)
        if (urls.isEmpty()) {
            modules = emptyList()
            emitProgress(onProgress, ModuleRefreshProgress(0, 0, "", ModuleLoadStep.FINISHED))
            return
        }
        val result = mutableListOf<ModuleState>()
        // Modules are refreshed one after another, not in parallel, and index + 1 gives 1-based
        // progress, so three URLs report 1/3, 2/3, 3/3.
        urls.forEachIndexed { index, url ->
            coroutineContext.ensureActive()
            val moduleState = try {
                refreshModule(context, url, index + 1, urls.size, onProgress)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of the module being
                // recorded as offline.
                throw e
            } catch (_: Exception) {
                // Any other failure in refreshModule still yields an entry, so the result keeps
                // one state per URL in URL order.
                ModuleState(
                    id = ModuleUrlStore.moduleIdFromUrl(url),
                    url = url,
                    requestUrl = LocalHostResolver.resolveUrl(context, url),
                    online = false,
                    label = null,
                    icon = null,
                    iconMono = null,
                    snapshot = null,
                    supportsHomeEmbed = false,
                )
            }
            result += moduleState
            // Publish partial results so callers can show modules as they load
            modules = result.toList()
        }
        // Safe to publish without a copy because result is not changed after the loop.
        modules = result
    }

    private suspend fun refreshModule(
        context: Context,
        url: String,
        moduleIndex: Int,
        moduleCount: Int,
        onProgress: ((ModuleRefreshProgress) -> Unit)?,
    ): ModuleState {
        val id = ModuleUrlStore.moduleIdFromUrl(url)
        val requestUrl = LocalHostResolver.resolveUrl(context, url)
        emitProgress(onProgress, ModuleRefreshProgress(moduleIndex, moduleCount, url, ModuleLoadStep.CHECKING))
        // Stops early when a ".local" name was not resolved, before any network request is made.
        if (isUnresolvedLocalHost(url, requestUrl)) {
            emitProgress(onProgress, ModuleRefreshProgress(moduleIndex, moduleCount, url, ModuleLoadStep.FINISHED))
            return ModuleState(id, url, requestUrl, online = false, label = null, icon = null, iconMono = null, snapshot = null, supportsHomeEmbed = false)
        }

        // Only a 200–399 answer counts; an HTTP error status marks the module offline just like no
        // connection.
        if (!isReachable(requestUrl)) {
            emitProgress(onProgress, ModuleRefreshProgress(moduleIndex, moduleCount, url, ModuleLoadStep.FINISHED))
            return ModuleState(id, url, requestUrl, online = false, label = null, icon = null, iconMono = null, snapshot = null, supportsHomeEmbed = false)
        }

        emitProgress(onProgress, ModuleRefreshProgress(moduleIndex, moduleCount, url, ModuleLoadStep.LOADING_CONFIG))
        val meta = fetchModuleMeta(requestUrl)
        // A missing or unreadable config file still leaves the module online, labelled with its
        // id.
        val label = meta?.label ?: id
        emitProgress(onProgress, ModuleRefreshProgress(moduleIndex, moduleCount, url, ModuleLoadStep.LOADING_ICONS))
        var colorIcon = meta?.iconPath?.takeIf(::isSafeIconPath)?.let { fetchModuleIcon(requestUrl, it) }
        var monoIcon = meta?.iconMonoPath?.takeIf(::isSafeIconPath)?.let { fetchModuleIcon(requestUrl, it) }
        // The favicon is fetched at most once and fills whichever icon is missing; with a colour
        // icon loaded and no mono path, only the mono icon becomes the favicon.
        if (colorIcon == null || monoIcon == null) {
            val favicon = FaviconResolver.fetch(requestUrl)
            if (colorIcon == null) colorIcon = favicon
            if (monoIcon == null) monoIcon = favicon
        }
        // Snapshot and embed probe run after LOADING_ICONS without their own progress steps, and
        // either can fail without affecting online.
        val snapshot = fetchStateSnapshot(requestUrl)
        val supportsHomeEmbed = probeHomeEmbed(requestUrl)
        emitProgress(onProgress, ModuleRefreshProgress(moduleIndex, moduleCount, url, ModuleLoadStep.FINISHED))
        return ModuleState(
            id = id,
            url = url,
            requestUrl = requestUrl,
            online = true,
            label = label,
            icon = colorIcon,
            iconMono = monoIcon,
            snapshot = snapshot,
            supportsHomeEmbed = supportsHomeEmbed,
        )
    }

    private suspend fun probeHomeEmbed(baseUrl: String): Boolean =
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                // Uses the shorter embed timeout; support requires both a 200–399 status and the
                // header equal to "1" in any letter case.
                connection = openConnection("${baseUrl.trimEnd('/')}/?embed=1", method = "GET", timeoutMs = EMBED_PROBE_TIMEOUT_MS)
                connection.responseCode in 200..399 &&
                    connection.getHeaderField(EMBED_HEADER)?.equals("1", ignoreCase = true) == true
            } catch (_: Exception) {
                false
            } finally {
                connection?.disconnect()
            }
        }

    private suspend fun fetchStateSnapshot(baseUrl: String): ModuleSnapshot? =
        withContext(Dispatchers.IO) {
            try {
                val json = fetchUrlText("${baseUrl.trimEnd('/')}$STATE_SNAPSHOT_PATH")
                // fetchUrlText returns an empty string on every failure, so a blank body here
                // means no snapshot.
                if (json.isBlank()) return@withContext null
                ModuleSnapshot.fromJson(json)
            } catch (_: Exception) {
                null
            }
        }

    private fun hasHomeSnapshotItems(state: ModuleState): Boolean {
        val items = state.snapshot?.items ?: return false
        // Only items with typ "sensorWater" or "switch" make a module count as having home
        // snapshot content.
        return items.any { it.typ == "sensorWater" || it.typ == "switch" }
    }

    /**
     * Blocking call with no dispatcher switch, so callers must run it off the main thread; it
     * returns "" for a status outside 200–399 and for any exception.
     */
    fun fetchUrlText(url: String, timeoutMs: Int = MODULE_CHECK_TIMEOUT_MS): String {
        var connection: HttpURLConnection? = null
        return try {
            connection = openConnection(url, timeoutMs = timeoutMs)
            val code = connection.responseCode
            if (code in 200..399) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                ""
            }
        } catch (_: Exception) {
            ""
        } finally {
            connection?.disconnect()
        }
    }

    suspend fun isReachable(url: String): Boolean =
        withContext(Dispatchers.IO) {
            probeUrl(url) == ProbeResult.SUCCESS
        }

    /**
     * HTTP_RESPONSE means the server answered with a status outside 200–399; NO_CONNECTION covers
     * every exception, including timeouts and malformed URLs.
     */
    enum class ProbeResult {
        SUCCESS,
        HTTP_RESPONSE,
        NO_CONNECTION,
    }

    internal fun probeUrl(checkUrl: String): ProbeResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = openConnection(checkUrl)
            val code = connection.responseCode
            try {
                // Draining failures are ignored because the status code has already been read.
                drainConnection(connection)
            } catch (_: Exception) {
            }
            if (code in 200..399) ProbeResult.SUCCESS else ProbeResult.HTTP_RESPONSE
        } catch (_: Exception) {
            ProbeResult.NO_CONNECTION
        } finally {
            connection?.disconnect()
        }
    }

    // True when a ".local" host could not be resolved to another address
    private fun isUnresolvedLocalHost(originalUrl: String, requestUrl: String): Boolean {
        // A URL that fails to parse, or has no host, returns false, so the module goes on to the
        // normal reachability probe.
        return try {
            val originalHost = URI(originalUrl).host ?: return false
            val resolvedHost = URI(requestUrl).host ?: return false
            originalHost.endsWith(".local", ignoreCase = true) &&
                resolvedHost.endsWith(".local", ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun fetchModuleMeta(baseUrl: String): ModuleMeta? =
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                // The config file lives directly under the base URL; a trailing slash on the base
                // is trimmed so the path has a single separator.
                connection = openConnection("${baseUrl.trimEnd('/')}/$PULSE_UNIT_CONFIG")
                if (connection.responseCode !in 200..399) return@withContext null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                ModuleMeta(
                    label = json.optString(TITLE_SMAL_KEY).takeIf { it.isNotBlank() },
                    iconPath = json.optString(ICON_SMAL_KEY).takeIf { it.isNotBlank() },
                    iconMonoPath = json.optString(ICON_SMAL_MONO_KEY).takeIf { it.isNotBlank() },
                )
            } catch (_: Exception) {
                null
            } finally {
                connection?.disconnect()
            }
        }

    private suspend fun fetchModuleIcon(baseUrl: String, iconPath: String): Bitmap? =
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                connection = openConnection("${baseUrl.trimEnd('/')}/${iconPath.trimStart('/')}")
                if (connection.responseCode !in 200..399) return@withContext null
                connection.inputStream.use { input ->
                    BitmapFactory.decodeStream(input)
                }
            } catch (_: Exception) {
                null
            } finally {
                connection?.disconnect()
            }
        }

    fun toDashboardJson(): String {
        val arr = JSONArray()
        modules.forEach { module ->
            val snapshot = module.snapshot ?: return@forEach
            snapshot.items.forEachIndexed { index, item ->
                arr.put(
                    JSONObject().apply {
                        put("moduleId", module.id)
                        // The index is the item's position within its own module, so moduleId
                        // together with index identifies an item.
                        put("index", index)
                        put("typ", item.typ)
                        put("name", item.name)
                        put("value", item.value)
                        // valueFull is written only when present, so consumers must treat the key
                        // as optional.
                        item.valueFull?.let { put("valueFull", it) }
                    },
                )
            }
        }
        return arr.toString()
    }

    fun toHomeLayoutJson(context: Context): String {
        val online = getOnlineModules()
        // Embed/snapshot layout is used as soon as any online module offers home content; otherwise plain tiles
        val mixed = online.any { it.supportsHomeEmbed || hasHomeSnapshotItems(it) }
        val arr = JSONArray()
        online.forEach { module ->
            val baseUrl = module.requestUrl.trimEnd('/')
            // In mixed mode a module can add an embed entry, a snapshot entry, both, or nothing;
            // with module A embeddable, B holding a switch item and C neither, the output is A as
            // embed, B as snapshot, and no entry for C.
            if (mixed) {
                if (module.supportsHomeEmbed) {
                    arr.put(
                        JSONObject().apply {
                            put("id", module.id)
                            put("label", module.label ?: "")
                            put("requestUrl", baseUrl)
                            put("type", "embed")
                            put("supportsHomeEmbed", true)
                            put("embedUrl", "$baseUrl/?embed=1")
                            put("styleUrl", "$baseUrl/style.css?v=1.2.16")
                            put("scriptUrl", "$baseUrl/script.js?v=1.2.16")
                        },
                    )
                }
                if (hasHomeSnapshotItems(module)) {
                    arr.put(
                        JSONObject().apply {
                            put("id", module.id)
                            put("label", module.label ?: "")
                            put("requestUrl", baseUrl)
                            put("type", "snapshot")
                            put("supportsHomeEmbed", module.supportsHomeEmbed)
                        },
                    )
                }
            } else {
                // Tile mode gives every online module exactly one entry, using the fallback hub
                // bitmap when no icon was loaded.
                val icon = module.icon ?: ModuleIconHelper.getFallbackHubBitmap(context)
                arr.put(
                    JSONObject().apply {
                        put("id", module.id)
                        put("label", module.label ?: "")
                        put("requestUrl", baseUrl)
                        put("type", "tile")
                        put("supportsHomeEmbed", false)
                        put("iconDataUrl", ModuleIconHelper.bitmapToDataUrl(icon))
                    },
                )
            }
        }
        return arr.toString()
    }

    suspend fun refreshSnapshotsOnly(context: Context) {
        // Works on the list captured at entry and replaces it in one write at the end.
        val current = modules
        if (current.isEmpty()) return
        val updated = mutableListOf<ModuleState>()
        current.forEach { module ->
            if (!module.online) {
                updated += module
                return@forEach
            }
            // The stored original URL is resolved again; the copy below keeps the earlier
            // requestUrl and changes only the snapshot.
            val requestUrl = LocalHostResolver.resolveUrl(context, module.url)
            if (isUnresolvedLocalHost(module.url, requestUrl)) {
                updated += module
                return@forEach
            }
            val snapshot = fetchStateSnapshot(requestUrl)
            // A failed fetch returns null, so a module whose snapshot request fails loses its
            // previous snapshot.
            updated += module.copy(snapshot = snapshot)
        }
        modules = updated
    }

    fun toModulesJson(context: Context): String {
        val arr = JSONArray()
        getOnlineModules().forEach { module ->
            val icon = module.icon ?: ModuleIconHelper.getFallbackHubBitmap(context)
            arr.put(
                JSONObject().apply {
                    put("id", module.id)
                    // Exposes the configured URL, not the resolved request URL.
                    put("url", module.url)
                    put("label", module.label ?: "")
                    put("iconDataUrl", ModuleIconHelper.bitmapToDataUrl(icon))
                },
            )
        }
        return arr.toString()
    }

    private suspend fun emitProgress(
        onProgress: ((ModuleRefreshProgress) -> Unit)?,
        progress: ModuleRefreshProgress,
    ) {
        if (onProgress == null) return
        // Main.immediate runs the callback on the main thread without a new dispatch when the
        // caller is already there, and the refresh waits until the callback has returned.
        withContext(Dispatchers.Main.immediate) {
            onProgress(progress)
        }
    }

    internal fun openConnection(
        url: String,
        method: String = "GET",
        timeoutMs: Int = MODULE_CHECK_TIMEOUT_MS,
    ): HttpURLConnection {
        // For a URL whose connection is not an HttpURLConnection, such as a file URL, the cast
        // throws, and every caller in this object catches that.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        // Redirects are followed, so a 3xx that leads to a working page still ends in a 2xx code
        // that callers accept.
        connection.instanceFollowRedirects = true
        return connection
    }

    // Reads at most about 8 KB of the body so the connection can be released cleanly
    private fun drainConnection(connection: HttpURLConnection) {
        val stream = try {
            if (connection.responseCode in 200..399) connection.inputStream else connection.errorStream
        } catch (_: Exception) {
            null
        }
        stream?.use { input ->
            val buffer = ByteArray(1024)
            var total = 0
            // Each read takes at most 1024 bytes, so with full reads the loop stops after eight
            // reads at 8192 bytes; end of stream stops it earlier.
            while (total < 8192) {
                val read = input.read(buffer)
                if (read <= 0) break
                total += read
            }
        }
    }

    private fun isSafeIconPath(path: String): Boolean =
        !path.contains("..") && !path.contains("://")
}
