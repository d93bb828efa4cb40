/*
 * Immutable value for one session, with its blocks, optional media links and comment count.
 */
package net.galbevio.app

data class Session(
    val order: Int, val slug: String, val title: String, val url: String,
    val image: String?, val blocks: List<Block>, val truncated: Boolean,
    val commentCount: Int,
    val video: String?, val audio: String?
)
