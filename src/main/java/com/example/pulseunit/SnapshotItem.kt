/*
 * Immutable value record holding a type, name, text value and optional integer.
 */
package com.example.pulseunit

data class SnapshotItem(
    val typ: String,
    val name: String,
    val value: String,
    val valueFull: Int?
)
