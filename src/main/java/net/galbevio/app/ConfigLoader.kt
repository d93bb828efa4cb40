/*
 * Fetches and caches the raw config off the main thread, parses it, delivers it, then schedules
 * notices and reminders.
 */
package net.galbevio.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadConfig(
    store: Store,
    context: Context,
    config: (AppConfig) -> Unit
) {
    runCatching {
        val raw = withContext(Dispatchers.IO) { Api.configRaw() }
        // Caching happens before parsing, so text that fails to parse is still stored.
        store.configCache = raw
        val cfg = parseConfig(raw)
        config(cfg)
        Notices.schedule(context, cfg.pollClosed)
        Reminders.plan(context)
    }
}
