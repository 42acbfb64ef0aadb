/*
 * Runs ReleaseChecker.checkForUpdate against a loopback HTTP server whose release.json body each
 * check sets. It checks which releases count as updates and which fields come back.
 */
package com.example.pulseunit

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReleaseCheckerTest {
    private val context = RuntimeEnvironment.getApplication()
    private var release = ""
    /**
     * The server starts with the test instance, and its URL goes into the pulseunit.releaseUrl
     * system property, the same one AppDriver.start sets.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/release.json") { exchange ->
            val body = release.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
        System.setProperty("pulseunit.releaseUrl", "http://127.0.0.1:${address.port}/release.json")
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Each check serves a new body with version 1.1.0, German and English notes, and either an apk
     * file name or a full download URL.
     */
    private fun check(versionCode: Int, pkg: String = "com.example.pulseunit", download: String = "\"apk\":\"p.apk\"") =
        runBlocking {
            release = """{"package":"$pkg","versionCode":$versionCode,"version":"1.1.0",$download,"notesDe":"Neu","notesEn":"New"}"""
            ReleaseChecker.checkForUpdate(context)
        }

    @Test
    fun newerVersionIsOfferedWithNotesInTheAppLanguage() {
        // A bare apk name is joined to the release base URL; the notes follow the app language,
        // German at first.
        assertEquals(
            ReleaseChecker.AppReleaseInfo("1.1.0", 2, "https://release-host.example/assets/release/p.apk", "Neu"),
            check(2),
        )
        AppLocaleHelper.setLanguage(context, "en")
        assertEquals("New", check(2)!!.notes)
        assertEquals("https://example.org/p.apk", check(2, download = "\"downloadUrl\":\"https://example.org/p.apk\"")!!.downloadUrl)
    }

    @Test
    fun sameVersionOrAnotherPackageIsNoUpdate() {
        // versionCode 1 matches the app's own code, and another package is ignored even at a
        // higher code.
        assertNull(check(1))
        assertNull(check(3, pkg = "com.example.other"))
    }
}
