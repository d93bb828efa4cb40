package net.galbevio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadResults(store: Store, results: MutableState<List<ResultItem>>) {
    runCatching {
        val r = withContext(Dispatchers.IO) { Api.resultsRaw() }
        // Cached before parsing, so a parse failure replaces the cache but not results.
        store.setResultsCache(r)
        results.value = parseResults(r)
    }
}
