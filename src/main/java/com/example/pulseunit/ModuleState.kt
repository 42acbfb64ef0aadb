/*
 * Immutable per-module view holding its addresses, online flag, label, icons, optional snapshot
 * and home-embed support.
 */
package com.example.pulseunit

import android.graphics.Bitmap

data class ModuleState(
  val id: String,
  val url: String,
  val requestUrl: String,
  val online: Boolean,
  val label: String?,
  val icon: Bitmap?,
  val iconMono: Bitmap?,
  val snapshot: ModuleSnapshot? = null,
  val supportsHomeEmbed: Boolean = false
)
