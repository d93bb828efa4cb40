/*
 * Loads sessions on the IO dispatcher, caches the raw text, then hands the parsed list to the
 * callback on the caller's dispatcher.
 */
package net.galbevio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSessions(store: Store, sessions: (List<Session>) -> Unit) {
    runCatching {
        val r = withContext(Dispatchers.IO) { Api.sessionsRaw() }
        store.sessionsCache = r
        sessions(parseSessions(r))
    }
}
