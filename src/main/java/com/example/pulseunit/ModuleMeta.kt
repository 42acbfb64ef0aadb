/*
 * Holds a module's optional label and two icon paths, each of which may be null.
 */
package com.example.pulseunit

data class ModuleMeta(
    val label: String?,
    val iconPath: String?,
    val iconMonoPath: String?,
)
