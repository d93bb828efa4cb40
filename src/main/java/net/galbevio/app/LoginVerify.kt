/*
 * Runs Api.verify on the IO dispatcher, then passes the returned token to onDone; if verify
 * throws, onDone is skipped.
 */
package net.galbevio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifyCode(onDone: (String) -> Unit, phone: String, code: String, first: String, last: String) {
    val token = withContext(Dispatchers.IO) {
        Api.verify(phone, code, first, last)
    }
    onDone(token)
}
