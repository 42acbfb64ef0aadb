/*
 * Checks which icon candidates FaviconResolver takes from a page's HTML, how it resolves them and
 * in which order.
 */
package com.example.pulseunit

import org.junit.Assert.assertEquals
import org.junit.Test

class FaviconResolverTest {

    @Test
    fun iconLinksComeFirstThenAppleTouchIconsThenTheRootFavicon() {
        val html = """
            <link rel="apple-touch-icon precomposed" href="touch.png">
            <LINK REL="Shortcut Icon" HREF="/img/icon.png">
            <link rel="stylesheet" href="style.css">
            <link rel="icon" href="http://cdn.local/i.png">
            <link rel="icon" href="data:image/png;base64,iVBORw0KGgo=">
            <link rel="icon" href="/favicon.ico">
            <link rel="icon">
        """
        // Expected: icon links in page order, with rel and attribute names matched in any case;
        // relative hrefs resolved against the page URL; absolute and data URLs unchanged; the
        // stylesheet and the link without href dropped; the apple-touch-icon last.
        assertEquals(
            listOf(
                "http://host:8080/img/icon.png",
                "http://cdn.local/i.png",
                "data:image/png;base64,iVBORw0KGgo=",
                "http://host:8080/favicon.ico",
                "http://host:8080/sub/touch.png",
            ),
            FaviconResolver.collectIconCandidates("http://host:8080/sub/", html),
        )
    }
}
