package net.galbevio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Failures are swallowed, so a failed fetch leaves the cache and sessions unchanged.
 */
suspend fun loadSessions(store: Store, sessions: MutableState<List<Session>>) {
    runCatching {
        val r = withContext(Dispatchers.IO) { Api.sessionsRaw() }
        store.setSessionsCache(r)
        sessions.value = parseSessions(r)
    }
}
