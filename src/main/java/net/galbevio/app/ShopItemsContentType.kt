/*
 * Turns a per-product content-type function into an index-based lookup over items.
 */
package net.galbevio.app

class ShopItemsContentType(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
