/*
 * Adapts a per-notice content-type function into an index lookup, reading items[index].
 */
package net.galbevio.app

internal class NoticeContentTypeLambda(
    private val contentType: (Notice) -> Any?,
    private val items: List<Notice>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
