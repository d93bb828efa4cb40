/*
 * Loads results off the main thread, caches the raw text before parsing, and calls back only when
 * both steps succeed.
 */
package net.galbevio.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadResults(store: Store, results: (List<ResultItem>) -> Unit) {
    runCatching {
        val r = withContext(Dispatchers.IO) { Api.resultsRaw() }
        store.resultsCache = r
        results(parseResults(r))
    }
}
