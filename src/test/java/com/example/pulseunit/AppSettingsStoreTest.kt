/*
 * Tests the two numeric settings of AppSettingsStore: setters refuse values outside their ranges
 * and keep the stored value, and getters bring whatever is stored back into range.
 */
package com.example.pulseunit

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes straight into the app_settings file, so that values the setters would refuse can be
     * stored.
     */
    private fun storeRaw(key: String, value: Int) =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt(key, value).commit()

    @Test
    fun valuesOutsideTheRangesAreRefused() {
        assertFalse(AppSettingsStore.setSnapshotPollMinutes(context, 0))
        assertFalse(AppSettingsStore.setSnapshotPollMinutes(context, 121))
        assertFalse(AppSettingsStore.setDashboardGlowStrength(context, -1))
        assertFalse(AppSettingsStore.setDashboardGlowStrength(context, 101))
        // Nothing was accepted, so the defaults show: 5 minutes, read as 300 000 ms, and a glow
        // strength of 100.
        assertEquals(300_000L, AppSettingsStore.getSnapshotPollIntervalMs(context))
        assertEquals(100, AppSettingsStore.getDashboardGlowStrength(context))

        // The range ends 120 and 0 are accepted; 120 minutes reads back as 7 200 000 ms.
        assertTrue(AppSettingsStore.setSnapshotPollMinutes(context, 120))
        assertTrue(AppSettingsStore.setDashboardGlowStrength(context, 0))
        assertEquals(7_200_000L, AppSettingsStore.getSnapshotPollIntervalMs(context))
        assertEquals(0, AppSettingsStore.getDashboardGlowStrength(context))
    }

    @Test
    fun storedValuesAreClampedOnReadAndSixtyFiveReadsAsTheDefault() {
        storeRaw("snapshot_poll_minutes", 0)
        storeRaw("dashboard_glow_strength", 500)
        assertEquals(1, AppSettingsStore.getSnapshotPollMinutes(context))
        assertEquals(100, AppSettingsStore.getDashboardGlowStrength(context))
        // 65 lies inside 0..100 yet reads back as 100, so this one stored value is treated as the
        // default and not merely clamped.
        storeRaw("dashboard_glow_strength", 65)
        assertEquals(100, AppSettingsStore.getDashboardGlowStrength(context))
    }
}
