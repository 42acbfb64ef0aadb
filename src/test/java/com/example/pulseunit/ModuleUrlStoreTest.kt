/*
 * Tests three things in ModuleUrlStore: how URLs are normalised, how the default module is merged
 * into the stored list, and how module ids are built.
 */
package com.example.pulseunit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleUrlStoreTest {

    @Test
    fun normalizeUrlAddsSchemeAndSlashAndDropsTheDefaultPort() {
        assertEquals("http://garden.local/", ModuleUrlStore.normalizeUrl(" garden.local "))
        assertEquals("https://host/a/b/", ModuleUrlStore.normalizeUrl("HTTPS://host:443/a/b"))
        assertEquals("http://host:8080/", ModuleUrlStore.normalizeUrl("http://host:8080"))
        // Blank input, a dot segment, a missing host and a space in the host all give null.
        listOf("", "  ", "host/../etc", "http://", "http://bad host/").forEach {
            assertNull(it, ModuleUrlStore.normalizeUrl(it))
        }
    }

    @Test
    fun defaultModuleIsMergedIntoTheStoredListOnce() {
        val context = RuntimeEnvironment.getApplication()
        val default = "https://module-host.example/"
        // With nothing stored, the list holds only the default module.
        assertEquals(listOf(default), ModuleUrlStore.getUrls(context))

        // The first save keeps the default in front and drops the duplicate and the invalid entry;
        // the next save no longer brings the default back.
        ModuleUrlStore.setUrls(context, listOf("a.local", "http://a.local/", "no url"))
        assertEquals(listOf(default, "http://a.local/"), ModuleUrlStore.getUrls(context))
        ModuleUrlStore.setUrls(context, listOf("a.local"))
        assertEquals(listOf("http://a.local/"), ModuleUrlStore.getUrls(context))
    }

    @Test
    fun moduleIdIsTheHostAndPathWithUnsafeCharactersReplaced() {
        // The host is lower-cased and the port dropped, path slashes become hyphens, and the
        // escaped space becomes an underscore.
        assertEquals("garden.local", ModuleUrlStore.moduleIdFromUrl("http://Garden.local:8080/"))
        assertEquals("host-sub-dir", ModuleUrlStore.moduleIdFromUrl("http://host/Sub/dir/"))
        assertEquals("host-a_b", ModuleUrlStore.moduleIdFromUrl("http://host/a%20b"))
        // Without a host, the id falls back to the hash code of the raw text.
        assertEquals("no host".hashCode().toString(), ModuleUrlStore.moduleIdFromUrl("no host"))
    }
}
