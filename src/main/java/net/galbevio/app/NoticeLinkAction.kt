/*
 * Click handler that passes the notice's link to onLink, and does nothing when the link is null.
 */
package net.galbevio.app

internal class NoticeLinkAction(
    private val onLink: (String) -> Unit,
    private val notice: Notice,
) : Function0<Unit> {
    override fun invoke() {
        notice.link?.let(onLink)
    }
}
