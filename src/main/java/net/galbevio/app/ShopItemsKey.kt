/*
 * Turns a per-product key function into an index-based lookup over items.
 */
package net.galbevio.app

class ShopItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Product>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
