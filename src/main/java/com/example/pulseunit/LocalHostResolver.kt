package com.example.pulseunit

import android.content.Context
import java.net.InetAddress
import java.net.URI

object LocalHostResolver {

    /**
     * A URL whose host ends in ".local" comes back with that host replaced by its address; when
     * it can't be resolved, or for any other host, the URL comes back unchanged.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resolveUrl(context: Context, url: String): String {
        return try {
            val uri = URI(url)
            val host = uri.host ?: return url
            if (!host.endsWith(".local", ignoreCase = true)) return url
            val address = InetAddress.getByName(host).hostAddress ?: return url
            URI(uri.scheme, uri.userInfo, address, uri.port, uri.path, uri.query, uri.fragment).toString()
        } catch (_: Exception) {
            url
        }
    }
}
