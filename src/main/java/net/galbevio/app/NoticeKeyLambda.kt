/*
 * Adapts a per-notice key function into an index lookup, reading items[index].
 */
package net.galbevio.app

internal class NoticeKeyLambda(
    private val key: (Notice) -> Any,
    private val items: List<Notice>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
