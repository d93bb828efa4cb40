/*
 * Builds the app's Compose root and the screens it switches between. App first fills its state
 * from cached strings in Store. It then starts coroutine loads that replace that state, and picks
 * a Screen from the overlay flags (loginFor, noticing, openSession) before falling back to the
 * selected tab, animating each change. The screens get callbacks that either write back into that
 * state or call this file's helpers, which open links, dial, persist watched slugs, send pings and
 * route comments through login. Intents from notifications arrive through MainActivity.pending and
 * are consumed once the sessions they point at are loaded.
 */
package net.galbevio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

/**
 * Opened in a custom tab by the last navigation bar item.
 */
const val SITE = "https://school.example"

// The app's root: holds the app state, starts the background loads and picks
// which screen and navigation bar to show.
@Composable
fun App() {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()

    var sessions by remember { mutableStateOf(store.sessionsCache?.let { runCatching { parseSessions(it) }.getOrNull() }.orEmpty()) }
    // Same pattern as sessions, but a missing or unparsable cache leaves config null, which later
    // code treats as no update, no video cover and an empty support config.
    var config by remember { mutableStateOf(store.configCache?.let { runCatching { parseConfig(it) }.getOrNull() }) }
    var products by remember { mutableStateOf(store.productsCache?.let { runCatching { parseProducts(it) }.getOrNull() }.orEmpty()) }
    var results by remember { mutableStateOf(store.resultsCache?.let { runCatching { parseResults(it) }.getOrNull() }.orEmpty()) }
    // Fixed for the life of this composition, so the shuffle below gives the same order on every
    // recomposition and only reshuffles when results itself changes.
    val seed = remember { Random.nextLong() }
    val shuffledResults = remember(results) { results.shuffled(Random(seed)) }
    var tab by remember { mutableStateOf(0) }
    var openSession by remember { mutableStateOf<Session?>(null) }
    // Kept as a plain MutableState so goComment, outside composition, can set it; the delegate
    // below reads and writes the same state.
    val loginForState = remember { mutableStateOf<Session?>(null) }
    var loginFor by loginForState
    var noticing by remember { mutableStateOf(false) }
    var notices by remember { mutableStateOf(Notices.saved(context)) }
    var unread by remember { mutableStateOf(Notices.unread(context)) }
    var textScale by remember { mutableStateOf(store.textScale) }
    // Exposed as a MutableState for toggleWatched and resetWatched, which update it and Store
    // together.
    val watchedState = remember { mutableStateOf(store.watched) }
    val watched by watchedState
    val list = rememberLazyListState()

    // Runs once per composition; each loader reports through its callback, so the state above is
    // replaced whenever a load finishes.
    LaunchedEffect(Unit) {
        launch { loadSessions(store) { sessions = it } }
        launch { loadConfig(store, context) { config = it } }
        launch { loadProducts(store) { products = it } }
        launch { loadResults(store) { results = it } }
        // sendPing launches its own coroutine, so this call does not wait on the ping.
        sendPing(scope, store, context)
        launch { loadNotices(context, { notices = it }, { unread = it }) { config = it } }
    }

    // A configured update newer than the installed version.
    val update = config?.update?.takeIf { Updater.newer(it.name, appVersion(context)) }
    // Keyed on the update's version name.
    val pending = update?.name
    // Restarts only when the update's version name changes; any failure inside the install is
    // swallowed by runCatching.
    LaunchedEffect(pending) {
        runCatching { withContext(Dispatchers.IO) { installUpdate(context, update) } }
    }
    var updateDismissed by remember { mutableStateOf(false) }
    // A forced update keeps the dialog up even after dismissal. The dismissed flag is a single
    // boolean remembered in composition, not tracked per version.
    if (update != null && (update.force || !updateDismissed)) {
        UpdateDialog(update) { updateDismissed = true }
    }

    val view = LocalView.current
    // Light status bar icons over the session detail, dark ones elsewhere.
    val darkImage = openSession != null && loginFor == null && !noticing
    // When darkImage is true, light status bar appearance is turned off. The cast requires that
    // the view's context is the hosting ComponentActivity.
    LaunchedEffect(darkImage) {
        val activity = view.context as ComponentActivity
        WindowCompat.getInsetsController(activity.window, view).isAppearanceLightStatusBars = !darkImage
    }

    // Report the opened session's order to the reminders.
    LaunchedEffect(openSession) {
        // Each time a different session opens, its order is passed on; closing the detail (null)
        // reports nothing.
        openSession?.let { Reminders.progress(context, it.order) }
    }

    // Seed reminders for the watched sessions once the sessions are known.
    LaunchedEffect(sessions) {
        // Only orders of sessions whose slug is in watched are seeded. The effect is keyed on
        // sessions alone, so toggling watched does not rerun it.
        if (sessions.isNotEmpty()) Reminders.seed(context, sessions.filter { it.slug in watched }.map { it.order })
    }

    // An intent handed over by MainActivity (e.g. a notification tap) marks its
    // notice seen and opens its link or session.
    val pendingIntent by MainActivity.pending
    // Keyed on sessions too, so a request for a session that is not loaded yet is retried when the
    // list arrives.
    LaunchedEffect(pendingIntent, sessions) {
        val intent = pendingIntent ?: return@LaunchedEffect
        // The defaults 0 and -1 stand for an absent extra, which is why the checks below test > 0
        // and >= 0.
        val noticeId = intent.getLongExtra("notice_id", 0L)
        val order = intent.getIntExtra("session", -1)
        if (noticeId > 0) {
            Notices.markSeen(context, listOf(noticeId))
            sendPing(scope, store, context)
            intent.getStringExtra("link")?.let { openUrl(context, it) }
            // Handled once: a rerun for a session still to load skips the notice.
            intent.removeExtra("notice_id")
        }
        if (order >= 0) {
            // Sessions not loaded yet: keep the request; the effect reruns when
            // they change.
            val session = sessions.firstOrNull { it.order == order } ?: return@LaunchedEffect
            loginFor = null; noticing = false; openSession = session
        }
        // Reached only when the request is fully handled; the early return above leaves the intent
        // pending for the next run.
        MainActivity.pending.value = null
    }

    // Back closes the topmost overlay first, in the same order the screen is chosen below: login,
    // then notices, then detail.
    BackHandler(enabled = openSession != null || loginFor != null || noticing) {
        when {
            loginFor != null -> loginFor = null
            noticing -> noticing = false
            else -> openSession = null
        }
    }

    Column(Modifier.fillMaxSize()) {
    Box(
        modifier = Modifier
            .weight(1f),
    ) {
        // Overlays win over tabs, in order login, notices, detail; tab values other than 1 and 2
        // show Home.
        val screen: Screen = when {
            // Login opens over the detail view; closing brings the reader back.
            loginFor != null -> Screen.Login(loginFor!!)
            noticing -> Screen.Notices
            openSession != null -> Screen.Detail(openSession!!)
            tab == 1 -> Screen.Shop
            tab == 2 -> Screen.Support
            else -> Screen.Home
        }
        AnimatedContent(
            targetState = screen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                // Overlays (detail, login, notices) slide in from the left and
                // leave the same way; moving between tabs just cross-fades.
                val overlayIn = targetState is Screen.Detail || targetState is Screen.Login || targetState is Screen.Notices
                val overlayOut = initialState is Screen.Detail || initialState is Screen.Login || initialState is Screen.Notices
                when {
                    // The incoming overlay fades in over 240 ms while sliding from a tenth of its
                    // width to the left, e.g. -108 px on a 1080 px wide screen.
                    overlayIn && !overlayOut -> fadeIn(tween(240)) + slideInHorizontally(tween(240)) { -it / 10 } togetherWith fadeOut(tween(160))
                    // The reverse of the case above: the overlay fades out and slides a tenth of
                    // its width to the left.
                    overlayOut && !overlayIn -> fadeIn(tween(200)) togetherWith fadeOut(tween(200)) + slideOutHorizontally(tween(200)) { -it / 10 }
                    else -> fadeIn(tween(200)) togetherWith fadeOut(tween(120))
                }
            },
            label = "nav",
        ) { target ->
            when (target) {
                is Screen.Login -> LoginScreen(onBack = { loginFor = null }) { token ->
                    store.token = token
                    loginFor = null
                    // The fresh token is already stored, so this second pass goes straight to
                    // fetching the link.
                    goComment(store, scope, loginForState, context, target.session)
                }
                is Screen.Detail -> key(target.session.slug) {
                    // Neighbours in the session list drive the reader's
                    // previous/next stepper.
                    // If the session is not in the list, `at` is -1, so `prev` is null and `next`
                    // is the first session.
                    val at = sessions.indexOfFirst { it.slug == target.session.slug }
                    // The configured video cover, falling back to the session's
                    // own image.
                    val cover = config?.videoCover ?: target.session.image
                    // The scale is clamped before it is stored and persisted, e.g. 1.7 becomes 1.6
                    // and 0.5 becomes 0.8.
                    SessionScreen(target.session, cover, textScale, { textScale = it.coerceIn(0.8f, 1.6f); store.textScale = textScale },
                        onBack = { openSession = null },
                        onComment = { goComment(store, scope, loginForState, context, target.session) },
                        onSite = { openUrl(context, target.session.url) },
                        prev = sessions.getOrNull(at - 1),
                        next = sessions.getOrNull(at + 1),
                        onGo = { openSession = it },
                        watched = target.session.slug in watched,
                        onToggleWatched = { toggleWatched(store, watchedState, target.session.slug) })
                }
                // Closing notices only clears the flag; the read and seen marking already happened
                // when they were opened from the bell.
                Screen.Notices -> NoticesScreen(notices, onBack = { noticing = false }) { openUrl(context, it) }
                Screen.Shop -> ShopScreen(products) { openUrl(context, it) }
                // Bale links try an external handler first; phone numbers go to the dialer.
                Screen.Support -> SupportScreen(config, onBale = { openExternal(context, it) }, onCall = { dial(context, it) }) { openUrl(context, it) }
                Screen.Home -> HomeScreen(sessions, config, list, watched, unread, shuffledResults,
                    onBell = {
                        // Opening the notices marks them all read and seen.
                        Notices.markRead(context)
                        unread = 0
                        noticing = true
                        Notices.markSeen(context, notices.map { it.id })
                        sendPing(scope, store, context)
                    },
                    onReset = { resetWatched(store, watchedState) },
                    onOpen = { openSession = it }, onLink = { openUrl(context, it) })
            }
        }
    }

    // The navigation bar shows only on the tab screens.
    if (openSession == null && loginFor == null && !noticing)
        // Indices 0 to 2 select tabs; the globe item never changes tab and is never shown as
        // selected.
        NavigationBar(containerColor = Color.White) {
            NavigationBarItem(selected = tab == 0, onClick = { tab = 0 }, icon = { HomeIcon() }, label = { HomeLabel() })
            NavigationBarItem(selected = tab == 1, onClick = { tab = 1 }, icon = { ShopIcon() }, label = { ShopLabel() })
            NavigationBarItem(selected = tab == 2, onClick = { tab = 2 }, icon = { SupportIcon() }, label = { SupportLabel() })
            // Opens the website.
            NavigationBarItem(selected = false, onClick = { openUrl(context, SITE) }, icon = { GlobeIcon() }, label = { GlobeLabel() })
        }
    }
}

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

private fun writeLoginFor(state: MutableState<Session?>, value: Session?) {
    state.value = value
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

private fun writeWatched(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

/**
 * Adds the key when it is absent and removes it when present, e.g. {a, b} toggled with b gives
 * {a}. Compose state is updated before Store, so the UI changes even if the write to Store is
 * slow.
 */
private fun toggleWatched(
    store: Store,
    watchedState: MutableState<Set<String>>,
    url: String,
) {
    val current = readWatched(watchedState)
    val next = if (current.contains(url)) current - url else current + url
    writeWatched(watchedState, next)
    store.watched = next
}

/**
 * Clears both the in-memory set and the persisted copy so they stay in agreement.
 */
private fun resetWatched(store: Store, watchedState: MutableState<Set<String>>) {
    writeWatched(watchedState, emptySet())
    store.watched = emptySet()
}

private fun sendPing(
    scope: CoroutineScope,
    store: Store,
    context: Context,
) {
    // Runs in the caller's composition scope, so it is cancelled if App leaves composition;
    // runCatching swallows any failure, and the caller never learns the result.
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) { sendPingAction(store, context) }
        }
    }
}

private fun openUrl(context: Context, url: String) {
    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
}

/**
 * Tries any app that handles the link; if startActivity throws (for example, when no handler
 * exists), it falls back to a custom tab.
 */
private fun openExternal(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        openUrl(context, url)
    }
}

private fun dial(context: Context, raw: String) {
    try {
        // Keeps only digits and '+', e.g. "+1 (23) 4-5" becomes "+12345". Any failure to start the
        // dialer is ignored.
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
    context: Context,
    session: Session,
) {
    // Read once, so the coroutine below uses this token even if Store changes meanwhile.
    val jwt = store.token
    // With no token, the login overlay opens for this session; after login, App calls goComment
    // again.
    if (jwt == null) {
        writeLoginFor(loginForState, session)
        return
    }
    scope.launch {
        try {
            // Network work runs on IO, and the resulting link is opened back on the scope's
            // dispatcher.
            val url = withContext(Dispatchers.IO) { Api.loginLink(jwt, session.slug) }
            openUrl(context, url)
        } catch (e: Exception) {
            // The stored token is dropped and the user is asked to log in again.
            store.token = null
            writeLoginFor(loginForState, session)
        }
    }
}

/**
 * Home tab: a lazy list of header, config, sessions and results, plus a confirmation dialog that
 * guards the reset of watched sessions.
 */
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
    val confirmReset = remember { mutableStateOf(false) }
    // The dialog shows while the flag is true; confirm clears the flag before calling onReset, and
    // dismissal only clears the flag.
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
        // The same confirmReset state is passed in so the reset button item can open this dialog.
        homeLazyColumnContent(
            sessions,
            results,
            watched,
            onBell,
            unreadCount,
            config,
            onLink,
            onOpen,
            confirmReset,
        )
    }
}

private fun readConfirm(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Builds the items of the home screen's lazy column.
private fun LazyListScope.homeLazyColumnContent(
    sessions: List<Session>,
    results: List<ResultItem>,
    watched: Set<String>,
    onBell: () -> Unit,
    unreadCount: Int,
    config: AppConfig?,
    onLink: (String) -> Unit,
    onOpen: (Session) -> Unit,
    confirmReset: MutableState<Boolean>
) {
item {
    homeHeaderItem(onBell, unreadCount)
}

item {
    homeConfigItem(config, onLink)
}

// Placeholder item, shown only when there are no sessions.
if (sessions.isEmpty()) {
item { emptySessions() }
}

// The session with order 0 appears on its own above the counter; sessions with negative order
// appear in neither this item nor the list below.
sessions.firstOrNull { it.order == 0 }?.let { intro ->
item {
    homeSessionItem(onOpen, intro)
}

}

// Shown even when sessions is empty, directly after the placeholder.
item {
    with(SessionCountItem(sessions, watched)) { Content() }
}

// The slider appears only when there are results; they arrive already shuffled by App.
if (results.isNotEmpty()) {
item {
    with(ResultsSliderItem(results)) { Content() }
}

}

// Only sessions with order above 0 go into the main list, kept in their incoming order.
val listedSessions = sessions.filter { it.order > 0 }

// Items are addressed by index without keys, so list item state follows position rather than
// session.
items(listedSessions.size) { index ->
    HomeSessionItem(listedSessions, onOpen, watched)(this, index)
}

// The reset button appears only while at least one session is watched.
if (watched.isNotEmpty()) {
item {
    with(ConfirmButtonItem(confirmReset)) { Content() }
}

}

}

/**
 * Shop tab: fixed headings over a two-column grid of products, with each product's link passed to
 * onOpen.
 */
@Composable
fun ShopScreen(products: List<Product>, onOpen: (String) -> Unit) {
Column(
    Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .padding(horizontal = 20.dp, vertical = 0.dp),
    Arrangement.Top,
    Alignment.Start,
    {
        Spacer(Modifier.height(20.dp))
        Text("فروشگاه", color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("محصولات و دوره\u200cهای سایت", color = muted)
        Spacer(Modifier.height(12.dp))
        // The message appears above the grid, which is still laid out but holds no items.
        if (products.isEmpty()) {
            Text("محصولی برای نمایش نیست.", color = muted)
        }
        // weight(1f) gives the grid the height left below the headings so it scrolls within the
        // column; items are passed without key or content type.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = {
                items(products.size, null, null) { index ->
                    shopProductItem(products, onOpen, index)
                }
            }
        )
    }
)
}
