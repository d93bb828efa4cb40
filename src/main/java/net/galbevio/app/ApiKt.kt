/*
 * Turns the raw JSON strings from Api into model objects: sessions with content blocks, app
 * config, products and results. Each list parser expects a top-level items array. Required fields
 * use getX and throw JSONException when absent, while optional ones take optX defaults. The str
 * helper maps absent, JSON null or blank strings to null. Session HTML is flattened to plain text
 * through HtmlCompat, with list items given a literal bullet.
 */
@file:JvmName("ApiKt")

package net.galbevio.app

import androidx.core.text.HtmlCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for a missing key, JSON null or a blank value, so "" and "  " both become null.
 */
private fun str(o: JSONObject, k: String): String? =
    if (o.has(k) && !o.isNull(k)) o.getString(k).ifBlank { null } else null

fun parseSessions(raw: String): List<Session> {
    val arr = JSONObject(raw).getJSONArray("items")
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        val ba = o.optJSONArray("blocks")
        val blocks = if (ba == null) {
            // No blocks array: fall back to the flat html field.
            val html = o.optString("html").replace("<li>", "<li>• ")
            val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                .toString().trim()
            // This path gives at most one Text block, and it is never marked as a heading.
            if (spanned.isEmpty()) emptyList() else listOf(Block.Text(spanned, false))
        } else (0 until ba.length()).mapNotNull { j ->
            val b = ba.getJSONObject(j)
            // Only t == "g" makes a gallery; any other or missing t is treated as text, and a
            // gallery without images throws.
            if (b.optString("t") == "g") {
                val ims = b.getJSONArray("images")
                Block.Gallery((0 until ims.length()).map { k -> ims.getString(k) })
            } else {
                val html = b.optString("html").replace("<li>", "<li>• ")
                val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    .toString().trim()
                // Blocks with empty text are dropped by mapNotNull; the heading flag tests the raw
                // HTML, e.g. " <h2>Intro</h2>" gives true and "<p>Intro</p>" gives false.
                if (spanned.isEmpty()) null else Block.Text(spanned, html.trimStart().startsWith("<h"))
            }
        }
        // order, slug and title are required; url uses optString, so an absent url becomes ""
        // rather than null.
        Session(
            order = o.getInt("order"),
            slug = o.getString("slug"),
            title = o.getString("title"),
            url = o.optString("url"),
            image = str(o, "image"),
            blocks = blocks,
            truncated = o.optBoolean("truncated"),
            commentCount = o.optInt("comment_count"),
            video = str(o, "video"),
            audio = str(o, "audio")
        )
    }
}

fun parseConfig(raw: String): AppConfig {
    val o = JSONObject(raw)
    // Remind exists only if the remind object does; values are clamped, e.g. every_h 2 becomes 6,
    // start_h 0 becomes 1, and on defaults to true.
    val remind = o.optJSONObject("remind")?.let { rj ->
        val arr = rj.optJSONArray("msgs") ?: JSONArray()
        Remind(
            on = rj.optBoolean("on", true),
            start = rj.optString("start"),
            startH = rj.optInt("start_h", 12).coerceAtLeast(1),
            msgs = (0 until arr.length()).map { k -> arr.getString(k) }.filter { it.isNotBlank() },
            everyH = rj.optInt("every_h", 24).coerceAtLeast(6),
            max = rj.optInt("max", 7).coerceAtLeast(1)
        )
    }
    // An update needs both name and url to be non-blank, otherwise it is null; force defaults to
    // false.
    val update = o.optJSONObject("update")?.let { uj ->
        val name = uj.optString("name"); val url = uj.optString("url")
        if (name.isBlank() || url.isBlank()) null
        else AppUpdate(name, url, uj.optString("notes"), uj.optBoolean("force"))
    }
    return AppConfig(
        bannerUrl = str(o, "banner_url"),
        bannerLink = str(o, "banner_link"),
        supportBale = str(o, "support_bale"),
        supportPhone = str(o, "support_phone"),
        supportHours = str(o, "support_hours"),
        termsUrl = str(o, "terms_url"),
        pollOpen = o.optInt("poll_open", 10).coerceAtLeast(5),
        pollClosed = o.optInt("poll_closed", 3).coerceAtLeast(1),
        remind = remind,
        videoCover = str(o, "video_cover"),
        update = update
    )
}

fun parseProducts(raw: String): List<Product> {
    val arr = JSONObject(raw).getJSONArray("items")
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Arguments are positional, so their order must match Product's constructor; in_stock
        // defaults to true and prices stay as strings.
        Product(
            o.optString("name"), o.optString("url"), str(o, "image"),
            o.optString("price"), o.optString("regular_price"),
            o.optBoolean("on_sale"), o.optBoolean("in_stock", true), o.optString("currency")
        )
    }
}

fun parseResults(raw: String): List<ResultItem> {
    val arr = JSONObject(raw).getJSONArray("items")
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // id is required and must be an integer; the other fields fall back to "" or null.
        ResultItem(o.getInt("id"), o.optString("name"), str(o, "image"), o.optString("text"))
    }
}
