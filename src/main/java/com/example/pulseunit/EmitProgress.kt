/*
 * Delivers a refresh progress value to the callback on the main dispatcher, whatever coroutine
 * calls it.
 */
package com.example.pulseunit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun emitProgress(
    onProgress: (ModuleRefreshProgress) -> Unit,
    progress: ModuleRefreshProgress,
) {
    withContext(Dispatchers.Main) {
        onProgress(progress)
    }
}
