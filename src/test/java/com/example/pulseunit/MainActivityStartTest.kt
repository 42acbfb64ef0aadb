package com.example.pulseunit

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    @Test
    fun startShowsSplashVersionAndGermanHomeLabel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val splash = activity.findViewById<View>(R.id.splashOverlay)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals("Version 1.0.0", activity.findViewById<TextView>(R.id.tvSplashVersion).text.toString())
        assertEquals("Start", activity.findViewById<TextView>(R.id.tvHeaderLabel).text.toString())
    }
}
