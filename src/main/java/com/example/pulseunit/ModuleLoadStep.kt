/*
 * Steps reported for each module during a refresh, in declaration order.
 */
package com.example.pulseunit

enum class ModuleLoadStep {
    CHECKING,
    LOADING_CONFIG,
    LOADING_ICONS,
    FINISHED,
}
