/*
 * Binds one product to a callback, so a no-argument call passes that product's url.
 */
package net.galbevio.app

internal class ShopScreenOpenAction(
    private val onOpen: (String) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() {
        onOpen(product.url)
    }
}
