package net.galbevio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadProducts(store: Store, products: MutableState<List<Product>>) {
    runCatching {
        val r = withContext(Dispatchers.IO) { Api.productsRaw() }
        // Raw text is cached before parsing, so unparseable data still replaces the cache.
        store.setProductsCache(r)
        products.value = parseProducts(r)
    }
}
