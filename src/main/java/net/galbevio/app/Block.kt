/*
 * Models a content block as either text, possibly a heading, or an image gallery.
 */
package net.galbevio.app

sealed class Block {
    data class Text(val text: String, val heading: Boolean) : Block()
    data class Gallery(val images: List<String>) : Block()
}
