/*
 * Builds a PNG data URL from any bitmap or from the bundled fallback module icon, which
 * getFallbackHubDataUrl decodes and then encodes in one call.
 */
package com.example.pulseunit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object ModuleIconHelper {

    fun getFallbackHubBitmap(context: Context): Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_module_fallback)

    fun bitmapToDataUrl(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the Base64 text free of line breaks, so the whole data URL stays on one
        // line.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun getFallbackHubDataUrl(context: Context): String =
        bitmapToDataUrl(getFallbackHubBitmap(context))
}
