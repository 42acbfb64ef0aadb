/*
 * Runs ModuleRegistry.refresh against two FakeModules, a loopback port without a server and a
 * .local host that cannot be resolved, then checks the module states and the progress callbacks.
 */
package com.example.pulseunit

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleRegistryTest {

    @Test
    fun refreshReportsEachModuleInOrderWithItsProgress() {
        val context = RuntimeEnvironment.getApplication()
        FakeModule("127.0.0.1", "Garten", snapshot = true, embed = true).use { garden ->
            FakeModule("127.0.0.2", null).use { plain ->
                val urls = listOf(garden.url, plain.url, "http://127.0.0.3:1/", "http://no-such-module.local/")
                storeModuleUrls(context, urls)
                val progress = mutableListOf<ModuleRefreshProgress>()
                runBlocking { ModuleRegistry.refresh(context) { progress += it } }

                val states = ModuleRegistry.modules
                // There is one state per stored URL, in the stored order, whether the module is
                // online or not.
                assertEquals(urls, states.map { it.url })
                assertEquals(listOf(true, true, false, false), states.map { it.online })
                // A module without a config gets its host as its label; offline modules get none.
                assertEquals(listOf("Garten", "127.0.0.2", null, null), states.map { it.label })
                assertEquals("40", states[0].snapshot!!.items.single().value)
                assertTrue(states[0].supportsHomeEmbed)
                assertFalse(states[1].supportsHomeEmbed)
                // Without a config icon, the plain module's icon comes from the favicon linked in
                // its root page.
                assertNotNull(states[1].icon)
                assertTrue(plain.requests.contains("/fav.png"))
                // The .local host cannot be resolved, so LocalHostResolver leaves the request URL
                // as stored.
                assertEquals("http://no-such-module.local/", states[3].requestUrl)

                val full = ModuleLoadStep.values().toList()
                val checkedOnly = listOf(ModuleLoadStep.CHECKING, ModuleLoadStep.FINISHED)
                // Online modules pass all four steps; offline ones go straight from CHECKING to
                // FINISHED.
                assertEquals(listOf(full, full, checkedOnly, checkedOnly),
                    urls.map { url -> progress.filter { it.url == url }.map { it.step } })
                // moduleIndex counts from 1 and rises with each URL.
                assertEquals((1..4).toList(), progress.map { it.moduleIndex }.distinct())
            }
        }
    }
}
