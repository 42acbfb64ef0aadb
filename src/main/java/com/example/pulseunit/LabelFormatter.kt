/*
 * Shortens a label to maxLength characters: with maxLength 10, "Temperature" becomes "Temperat..",
 * while limits under 3 just cut.
 */
package com.example.pulseunit

object LabelFormatter {

    const val HUB_MAX_LENGTH = 14
    const val FOOTER_MAX_LENGTH = 10

    fun truncate(label: String, maxLength: Int): String {
        if (label.length <= maxLength) {
            return label
        }
        if (maxLength < 3) {
            return label.take(maxLength)
        }
        return label.take(maxLength - 2) + ".."
    }
}
