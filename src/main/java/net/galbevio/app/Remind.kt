/*
 * Reminder settings: start message timing, rotating messages, interval, and a count cap.
 */
package net.galbevio.app

data class Remind(
    val on: Boolean, val start: String, val startH: Int,
    val msgs: List<String>, val everyH: Int, val max: Int,
)
