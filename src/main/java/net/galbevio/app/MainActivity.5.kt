package net.galbevio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun NoticesScreen(notices: List<Notice>, onBack: () -> Unit, onLink: (String) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { noticesHeader(onBack) }
        // The placeholder goes after the header, so the back action stays reachable when the list
        // is empty.
        if (notices.isEmpty()) item { emptyNotice() }
        items(notices.size) { i -> noticeItem(notices, onLink, i) }
    }
}

internal fun loginText(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun setLoginBusy(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
// Runs the block while the busy flag is set; any failure is shown as a long toast.
private fun launchLogin(scope: CoroutineScope, context: Context, busy: androidx.compose.runtime.MutableState<Boolean>, block: suspend () -> Unit): Job {
    return scope.launch {
        setLoginBusy(busy, true)
        try { block() } catch (e: Exception) { Toast.makeText(context, e.message ?: "خطا", Toast.LENGTH_LONG).show() }
        // Exceptions are caught above, so this clears the flag after both success and a caught
        // failure.
        setLoginBusy(busy, false)
    }
}
// Relative day/month text for a Unix time in seconds.
fun ago(id: Long): String {
    // Whole days elapsed, truncated: 90,000 seconds ago gives 1. A time in the future gives a
    // negative count.
    val days = ((System.currentTimeMillis() / 1000 - id) / 86400).toInt()
    return when {
        // Zero and negative counts share the same-day text, so future times never show a negative
        // number.
        days <= 0 -> "امروز"
        days == 1 -> "دیروز"
        days < 30 -> "${fa(days)} روز پیش"
        else -> "${fa(days / 30)} ماه پیش"
    }
}

internal fun setSessions(state: androidx.compose.runtime.MutableState<List<Session>>, value: List<Session>) { state.value = value }
internal fun setConfig(state: androidx.compose.runtime.MutableState<AppConfig>, value: AppConfig) { state.value = value }
internal fun setProducts(state: androidx.compose.runtime.MutableState<List<Product>>, value: List<Product>) { state.value = value }
internal fun setResults(state: androidx.compose.runtime.MutableState<List<ResultItem>>, value: List<ResultItem>) { state.value = value }
internal fun setNotices(state: androidx.compose.runtime.MutableState<List<Notice>>, value: List<Notice>) { state.value = value }
