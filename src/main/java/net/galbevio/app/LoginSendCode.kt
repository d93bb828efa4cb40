package net.galbevio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Returns only when the server took the request; the caller marks the code sent after it.
suspend fun requestCode(phone: String) {
    withContext(Dispatchers.IO) { Api.requestCode(phone) }
}
