package com.example.pulseunit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun isReachable(url: String): Boolean = withContext(Dispatchers.IO) {
    val base = url.trimEnd('/')
    when (ModuleRegistry.probeUrl("$base/version")) {
        ModuleRegistry.ProbeResult.SUCCESS -> true
        ModuleRegistry.ProbeResult.NO_CONNECTION -> false
        // The server answered but has no version endpoint; fall back to the base URL itself.
        ModuleRegistry.ProbeResult.HTTP_RESPONSE -> ModuleRegistry.probeUrl(base) == ModuleRegistry.ProbeResult.SUCCESS
    }
}
