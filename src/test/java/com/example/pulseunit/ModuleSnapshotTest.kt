/*
 * Checks how ModuleSnapshot.fromJson parses a module's state snapshot.
 */
package com.example.pulseunit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleSnapshotTest {

    @Test
    fun onlySchemaOneParses() {
        // A missing schema, schema 2 and text that is not JSON all give null rather than an
        // exception.
        assertNull(ModuleSnapshot.fromJson("""{"items":[]}"""))
        assertNull(ModuleSnapshot.fromJson("""{"schema":2,"items":[]}"""))
        assertNull(ModuleSnapshot.fromJson("not json"))
        // Strings are trimmed, and missing items become an empty list.
        val snapshot = ModuleSnapshot.fromJson("""{"schema":1,"module":" Pump ","uptime_ms":12}""")!!
        assertEquals(ModuleSnapshot(1, "Pump", null, 12L, emptyList()), snapshot)
    }

    @Test
    fun itemValuesAndFullValues() {
        val json = """{"schema":1,"items":[
            {"typ":"a","name":" n ","value":42.0,"value_full":80},
            {"typ":"b","value":4.5,"value_full":0},
            {"typ":"c","value":null},
            {"typ":"d","value":" on "},
            {"name":"no type","value":1}]}"""
        // A whole number loses its .0, a value_full of 0 counts as missing, a null value becomes
        // empty text, and an entry without typ is left out.
        assertEquals(
            listOf(
                SnapshotItem("a", "n", "42", 80),
                SnapshotItem("b", "", "4.5", null),
                SnapshotItem("c", "", "", null),
                SnapshotItem("d", "", "on", null),
            ),
            ModuleSnapshot.fromJson(json)!!.items,
        )
    }
}
