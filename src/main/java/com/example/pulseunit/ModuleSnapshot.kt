/*
 * Parses a module's JSON status body into a ModuleSnapshot. fromJson turns any parsing failure
 * into null, fromJsonObject accepts only schema 1 and builds the item list, and readValue turns
 * each item's value into display text.
 */
package com.example.pulseunit

import org.json.JSONArray
import org.json.JSONObject

data class ModuleSnapshot(
  val schema: Int,
  val module: String?,
  val lang: String?,
  val uptimeMs: Long?,
  val items: List<SnapshotItem>
) {
  companion object {
    fun fromJson(body: String): ModuleSnapshot? {
      return try {
        val json = JSONObject(body)
        fromJsonObject(json)
      } catch (e: Exception) {
        null
      }
    }

    fun fromJsonObject(json: JSONObject): ModuleSnapshot? {
      val schema = json.optInt("schema", 0)
      // A missing schema, or any number other than 1, yields null rather than a partial snapshot.
      if (schema != 1) return null

      val itemsJson = json.optJSONArray("items") ?: JSONArray()
      val items = ArrayList<SnapshotItem>()
      for (i in 0 until itemsJson.length()) {
        val item = itemsJson.optJSONObject(i) ?: continue
        val typ = item.optString("typ", "").trim()
        // Entries that are not objects, or that lack a non-blank typ, are skipped; name may stay
        // empty.
        if (typ.isEmpty()) continue
        val name = item.optString("name", "").trim()
        val value = readValue(item)
        // Only a positive value_full is kept; zero, a negative number or a missing key all give
        // null.
        val valueFull = if (item.has("value_full") && item.optInt("value_full", 0) > 0) {
          item.optInt("value_full", 0)
        } else {
          null
        }
        items.add(SnapshotItem(typ, name, value, valueFull))
      }

      val uptimeMs = if (json.has("uptime_ms")) json.optLong("uptime_ms") else null
      val module = json.optString("module", "").trim().takeIf { it.isNotEmpty() }
      val lang = json.optString("lang", "").trim().takeIf { it.isNotEmpty() }

      return ModuleSnapshot(
        schema = schema,
        module = module,
        lang = lang,
        uptimeMs = uptimeMs,
        items = items
      )
    }

    private fun readValue(item: JSONObject): String {
      if (!item.has("value")) return ""
      val raw = item.get("value")
      return when (raw) {
        JSONObject.NULL -> ""
        is Number -> {
          // Whole numbers print without a fraction, so 3.0 becomes "3" while 2.5 stays "2.5".
          if (raw.toDouble() == raw.toLong().toDouble()) raw.toLong().toString()
          else raw.toString()
        }
        else -> raw.toString().trim()
      }
    }
  }
}
