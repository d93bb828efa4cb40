/*
 * Binds one session to an open callback as a no-argument click handler.
 */
package net.galbevio.app

internal class OpenSessionClick(private val onOpen: (Session) -> Unit, private val session: Session) : () -> Unit {
    override fun invoke() { onOpen(session) }
}
