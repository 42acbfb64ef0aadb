/*
 * Reports refresh progress as a module index out of a module count, with that module's URL and
 * load step.
 */
package com.example.pulseunit

data class ModuleRefreshProgress(
    val moduleIndex: Int,
    val moduleCount: Int,
    val url: String,
    val step: ModuleLoadStep,
)
