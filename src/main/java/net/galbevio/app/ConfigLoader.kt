package net.galbevio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadConfig(
    store: Store,
    context: Context,
    config: MutableState<AppConfig>
) {
    runCatching {
        val raw = withContext(Dispatchers.IO) { Api.configRaw() }
        store.setConfigCache(raw)
        val cfg = parseConfig(raw)
        config.value = cfg
        // Runs only after config is set; if it throws, reminders are silently skipped.
        Notices.schedule(context, cfg.pollClosed)
        Reminders.plan(context)
    }
}
