/*
 * Reads and writes two user settings in the app_settings preferences: the snapshot poll interval
 * in minutes and the dashboard glow strength. Getters clamp whatever is stored into the allowed
 * range. Setters reject out-of-range values by returning false and write nothing.
 */
package com.example.pulseunit

import android.content.Context

object AppSettingsStore {
    private const val PREFS = "app_settings"
    private const val KEY_SNAPSHOT_POLL_MINUTES = "snapshot_poll_minutes"
    private const val KEY_DASHBOARD_GLOW_STRENGTH = "dashboard_glow_strength"
    /**
     * Set only by setDashboardGlowStrength; getDashboardGlowStrength reads it to decide whether a
     * stored 65 is kept.
     */
    private const val KEY_DASHBOARD_GLOW_STRENGTH_SET = "dashboard_glow_strength_set"

    const val DEFAULT_SNAPSHOT_POLL_MINUTES = 5
    const val MIN_SNAPSHOT_POLL_MINUTES = 1
    const val MAX_SNAPSHOT_POLL_MINUTES = 120
    const val DEFAULT_DASHBOARD_GLOW_STRENGTH = 100
    const val MIN_DASHBOARD_GLOW_STRENGTH = 0
    const val MAX_DASHBOARD_GLOW_STRENGTH = 100

    fun getSnapshotPollMinutes(context: Context): Int {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_SNAPSHOT_POLL_MINUTES, DEFAULT_SNAPSHOT_POLL_MINUTES)
        // With clamping, a stored 0 reads as 1 and 500 reads as 120, though setSnapshotPollMinutes
        // never stores either.
        return raw.coerceIn(MIN_SNAPSHOT_POLL_MINUTES, MAX_SNAPSHOT_POLL_MINUTES)
    }

    fun getSnapshotPollIntervalMs(context: Context): Long =
        getSnapshotPollMinutes(context) * 60_000L

    fun setSnapshotPollMinutes(context: Context, minutes: Int): Boolean {
        if (minutes !in MIN_SNAPSHOT_POLL_MINUTES..MAX_SNAPSHOT_POLL_MINUTES) {
            return false
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_SNAPSHOT_POLL_MINUTES, minutes)
            .apply()
        return true
    }

    fun getDashboardGlowStrength(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getInt(KEY_DASHBOARD_GLOW_STRENGTH, DEFAULT_DASHBOARD_GLOW_STRENGTH)
        // A stored value of 65 is read as the default strength, unless setDashboardGlowStrength
        // stored it.
        val migrated = if (raw == 65 && !prefs.getBoolean(KEY_DASHBOARD_GLOW_STRENGTH_SET, false)) {
            DEFAULT_DASHBOARD_GLOW_STRENGTH
        } else {
            raw
        }
        return migrated.coerceIn(MIN_DASHBOARD_GLOW_STRENGTH, MAX_DASHBOARD_GLOW_STRENGTH)
    }

    fun setDashboardGlowStrength(context: Context, strength: Int): Boolean {
        if (strength !in MIN_DASHBOARD_GLOW_STRENGTH..MAX_DASHBOARD_GLOW_STRENGTH) {
            return false
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_DASHBOARD_GLOW_STRENGTH, strength)
            .putBoolean(KEY_DASHBOARD_GLOW_STRENGTH_SET, true)
            .apply()
        return true
    }
}
