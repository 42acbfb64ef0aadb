/*
 * Checks truncate: labels within the limit stay whole, longer ones keep the limit minus two
 * letters plus two dots, so Gartenpumpe at 10 gives Gartenpu.., and at 2 just Ga.
 */
package com.example.pulseunit

import org.junit.Assert.assertEquals
import org.junit.Test

class LabelFormatterTest {

    @Test
    fun longLabelsAreCutToTheirLengthWithTwoDots() {
        assertEquals("Garten", LabelFormatter.truncate("Garten", 10))
        assertEquals("Gartenpumpe", LabelFormatter.truncate("Gartenpumpe", 11))
        assertEquals("Gartenpu..", LabelFormatter.truncate("Gartenpumpe", 10))
        assertEquals("Ga", LabelFormatter.truncate("Gartenpumpe", 2))
    }
}
