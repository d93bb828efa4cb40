/*
 * Immutable product record; image may be null, prices kept as strings.
 */
package net.galbevio.app

data class Product(val name: String, val url: String, val image: String?,
    val price: String, val regular: String, val onSale: Boolean, val inStock: Boolean, val currency: String)
