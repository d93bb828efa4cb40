/*
 * Key function that returns null for every item it is given.
 */
package net.galbevio.app

object NoticeDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
