/*
 * Fetches raw products off the main thread, caches the text, and delivers the parsed list;
 * failures are silently dropped.
 */
package net.galbevio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadProducts(store: Store, products: (List<Product>) -> Unit) {
    runCatching {
        val r = withContext(Dispatchers.IO) { Api.productsRaw() }
        store.productsCache = r
        products(parseProducts(r))
    }
}
