package net.galbevio.app

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readSessions(state: MutableState<List<Session>>): List<Session> {
    return state.value
}

private fun readConfig(state: MutableState<AppConfig>): AppConfig {
    return state.value
}

private fun readProducts(state: MutableState<List<Product>>): List<Product> {
    return state.value
}

private fun readResults(state: MutableState<List<ResultItem>>): List<ResultItem> {
    return state.value
}

private fun readCount(state: MutableState<Int>): Int {
    return state.value
}

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readCurrentSession(state: MutableState<Session?>): Session? {
    return state.value
}

private fun readLoginFor(state: MutableState<Session?>): Session? {
    return state.value
}

private fun readBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNotices(state: MutableState<List<Notice>>): List<Notice> {
    return state.value
}

private fun readPage(state: MutableState<Int>): Int {
    return state.value
}

private fun writePage(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFloat(state: MutableState<Float>): Float {
    return state.value
}

private fun writeFloat(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readWatched(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun toggleWatched(
    store: Store,
    watchedState: MutableState<Set<String>>,
    url: String,
) {
    val current = readWatched(watchedState)
    // Toggle by set arithmetic. With {a, b}, url a gives {b} and url c gives {a, b, c}. The new
    // set goes to the UI state first and then to the store, so both hold the same value.
    val next = if (current.contains(url)) current - url else current + url
    writeWatched(watchedState, next)
    store.watched = next
}

private fun resetWatched(store: Store, watchedState: MutableState<Set<String>>) {
    // Clears the UI state and the store together so the two cannot drift apart.
    writeWatched(watchedState, emptySet())
    store.watched = emptySet()
}

private fun sendPing(
    scope: CoroutineScope,
    store: Store,
    context: android.content.Context,
) {
    // runCatching discards every failure, so a ping that fails leaves no trace in the UI.
    scope.launch {
        runCatching {
            // The network work runs on the IO dispatcher, off the main thread.
            withContext(Dispatchers.IO) { sendPingAction(store, context) }
        }
    }
}

private fun openUrl(context: android.content.Context, url: String) {
    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
}

private fun openExternal(context: android.content.Context, url: String) {
    // If no activity takes the VIEW intent, or starting it throws, the link opens in a Custom Tab
    // instead.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        openUrl(context, url)
    }
}

private fun dial(context: android.content.Context, raw: String) {
    try {
        // Only digits and '+' are kept, so "+1 (555) 010-0" becomes "tel:+15550100". If nothing is
        // kept, the dialer still opens with an empty number.
        val digits = raw.filter { it.isDigit() || it == '+' }
        context.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits"))
        )
    } catch (e: Exception) {
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntent(state: MutableState<Intent?>): Intent? {
    return state.value
}

private fun goComment(
    store: Store,
    scope: CoroutineScope,
    loginForState: MutableState<Session?>,
    context: android.content.Context,
    session: Session,
) {
    // The token is read once, before launching, so the coroutine uses that value even if the store
    // changes later.
    val jwt = store.token
    // Without a token, no request is made. The session is kept so the login prompt knows where to
    // continue.
    if (jwt == null) {
        writeLoginFor(loginForState, session)
        return
    }
    scope.launch {
        // Any exception here, including one thrown by openUrl, ends in the logout path below.
        try {
            val url = withContext(Dispatchers.IO) { goCommentUrl(jwt, session) }
            openUrl(context, url)
        } catch (e: Exception) {
            // The stored token is dropped and the user is asked to log in again.
            store.token = null
            writeLoginFor(loginForState, session)
        }
    }
}

@Composable
fun HomeScreen(
    sessions: List<Session>,
    config: AppConfig?,
    listState: LazyListState,
    watched: Set<String>,
    unreadCount: Int,
    results: List<ResultItem>,
    onBell: () -> Unit,
    onReset: () -> Unit,
    onOpen: (Session) -> Unit,
    onLink: (String) -> Unit,
) {
    // remember keeps the dialog's open flag across recompositions of this screen.
    val confirmReset = remember { mutableStateOf(false) }
    if (readConfirm(confirmReset)) {
        AlertDialog(
            onDismissRequest = { writeConfirm(confirmReset, false) },
            confirmButton = {
                TextButton(onClick = {
                    writeConfirm(confirmReset, false)
                    onReset()
                }) { Text(T("reset_yes")) }
            },
            dismissButton = {
                TextButton(onClick = { writeConfirm(confirmReset, false) }) {
                    Text(T("reset_cancel"))
                }
            },
            title = { Text(T("reset_title")) },
            text = { Text(T("reset_body")) },
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        homeScreenItems(
            sessions,
            results,
            watched,
            onBell,
            unreadCount,
            config,
            onLink,
            onOpen,
            confirmReset,
            this,
        )
    }
}

private fun readConfirm(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
