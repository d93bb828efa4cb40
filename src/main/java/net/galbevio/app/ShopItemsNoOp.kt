package net.galbevio.app

// Default content type for grid items: always null.
object ShopItemsNoOp : (Any?) -> Any? {
    /**
     * Ignores item, so every grid item shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
