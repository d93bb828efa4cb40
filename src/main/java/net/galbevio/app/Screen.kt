/*
 * Closed set of screens; Detail and Login carry a Session, the other four nothing.
 */
package net.galbevio.app

sealed class Screen {
    object Home : Screen()
    data class Detail(val session: Session) : Screen()
    object Notices : Screen()
    data class Login(val session: Session) : Screen()
    object Support : Screen()
    object Shop : Screen()
}
