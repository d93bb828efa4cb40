/*
 * Turns a per-item content-type function into an index lookup that reads items[idx].
 */
package net.galbevio.app

@Suppress("UNCHECKED_CAST")
private class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? { override fun invoke(idx: Int) = contentType(items[idx]) }
