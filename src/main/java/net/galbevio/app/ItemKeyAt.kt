/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package net.galbevio.app

@Suppress("UNCHECKED_CAST")
private class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any { override fun invoke(idx: Int) = key(items[idx]) }
