/*
 * Immutable result entry with id, name, optional image and text.
 */
package net.galbevio.app

data class ResultItem(val id: Int, val name: String, val image: String?, val text: String)
