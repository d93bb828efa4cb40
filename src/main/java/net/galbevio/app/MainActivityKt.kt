package net.galbevio.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random

const val SITE = "https://school.example"

// The app's root: holds the app state, starts the background loads and picks
// which screen and navigation bar to show.
@Composable
fun App() {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()

    // A missing or unparsable cache falls back to an empty list (or null config) instead of
    // throwing, so the first frame always renders.
    var sessions by remember { mutableStateOf(store.sessionsCache?.let { runCatching { parseSessions(it) }.getOrNull() }.orEmpty()) }
    var config by remember { mutableStateOf(store.configCache?.let { runCatching { parseConfig(it) }.getOrNull() }) }
    var products by remember { mutableStateOf(store.productsCache?.let { runCatching { parseProducts(it) }.getOrNull() }.orEmpty()) }
    var results by remember { mutableStateOf(store.resultsCache?.let { runCatching { parseResults(it) }.getOrNull() }.orEmpty()) }
    // The seed is drawn once per composition, so the shuffle order stays the same across
    // recompositions. A new `results` list is reshuffled with that same seed.
    val seed = remember { Random.nextLong() }
    val shuffledResults = remember(results) { results.shuffled(Random(seed)) }
    var tab by remember { mutableStateOf(0) }
    var openSession by remember { mutableStateOf<Session?>(null) }
    // Kept as the state object itself, not only a delegate, so `goComment` receives something it
    // can read and set outside this composable.
    val loginForState = remember { mutableStateOf<Session?>(null) }
    var logging by loginForState
    var noticing by remember { mutableStateOf(false) }
    var notices by remember { mutableStateOf(Notices.saved(context)) }
    var unread by remember { mutableStateOf(Notices.unread(context)) }
    var textScale by remember { mutableStateOf(store.textScale) }
    // Kept as the state object itself, like `loginForState`, so `toggleWatched` and `resetWatched`
    // can update it.
    val watchedState = remember { mutableStateOf(store.watched) }
    val watched by watchedState
    val list = rememberLazyListState()

    // The four loads run concurrently in their own coroutines. `sendPing` is called directly with
    // the outer scope rather than launched here.
    LaunchedEffect(Unit) {
        launch { loadSessions(store) { sessions = it } }
        launch { loadConfig(store, context) { config = it } }
        launch { loadProducts(store) { products = it } }
        launch { loadResults(store) { results = it } }
        sendPing(scope, store, context)
        launch { loadNotices(context, { notices = it }, { unread = it }) { config = it } }
    }

    // A configured update newer than the installed version.
    val update = config?.update?.takeIf { Updater.newer(it.name, appVersion(context)) }
    // Keyed on the update's version name.
    val pending = update?.name
    // Reruns only when the pending version name changes. Errors are swallowed so a failed install
    // cannot crash composition, and the work runs off the main thread.
    LaunchedEffect(pending) {
        runCatching { withContext(Dispatchers.IO) { installUpdate(context, update) } }
    }
    var updateDismissed by remember { mutableStateOf(false) }
    // A forced update ignores dismissal. One dismissal also hides any later non-forced update for
    // as long as `App` stays composed.
    if (update != null && (update.force || !updateDismissed)) {
        UpdateDialog(update) { updateDismissed = true }
    }

    val view = LocalView.current
    // Light status bar icons over the session detail, dark ones elsewhere.
    val darkImage = openSession != null && logging == null && !noticing
    // `view.context` must be a `ComponentActivity`, otherwise the cast throws.
    LaunchedEffect(darkImage) {
        val activity = view.context as ComponentActivity
        WindowCompat.getInsetsController(activity.window, view).isAppearanceLightStatusBars = !darkImage
    }

    // Report the opened session's order to the reminders.
    LaunchedEffect(openSession) {
        openSession?.let { Reminders.progress(context, it.order) }
    }

    // Seed reminders for the watched sessions once the sessions are known.
    LaunchedEffect(sessions) {
        if (sessions.isNotEmpty()) Reminders.seed(context, sessions.filter { it.slug in watched }.map { it.order })
    }

    // An intent handed over by MainActivity (e.g. a notification tap) marks its
    // notice seen and opens its link or session.
    val pendingIntent by MainActivity.pending
    LaunchedEffect(pendingIntent, sessions) {
        val intent = pendingIntent ?: return@LaunchedEffect
        // 0 means no notice id, so only positive ids are handled.
        val noticeId = intent.getLongExtra("notice_id", 0L)
        // -1 means no session. Order 0 is a valid session.
        val order = intent.getIntExtra("session", -1)
        if (noticeId > 0) {
            Notices.markSeen(context, listOf(noticeId))
            sendPing(scope, store, context)
            intent.getStringExtra("link")?.let { openUrl(context, it) }
        }
        if (order >= 0) {
            // Sessions not loaded yet: keep the request; the effect reruns when
            // they change.
            val session = sessions.firstOrNull { it.order == order } ?: return@LaunchedEffect
            // Login and notices outrank the detail in the screen choice, so both are cleared or
            // the session would stay hidden.
            logging = null; noticing = false; openSession = session
        }
        // Reached only once the request is handled, so an unresolved session keeps the intent
        // pending.
        MainActivity.pending.value = null
    }

    // Back closes the topmost layer in the same priority order used to pick the screen.
    BackHandler(enabled = openSession != null || logging != null || noticing) {
        when {
            logging != null -> logging = null
            noticing -> noticing = false
            else -> openSession = null
        }
    }

    Column(Modifier.fillMaxSize()) {
    Box(
        modifier = Modifier
            .weight(1f),
    ) {
        // The selected tab is kept while an overlay shows, so closing the overlay returns to that
        // tab.
        val screen: Screen = when {
            // Login opens over the detail view; closing brings the reader back.
            logging != null -> Screen.Login(logging!!)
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
                    // The slide starts a tenth of the width to the left. On a 1080 px wide screen
                    // it starts at -108 px.
                    overlayIn && !overlayOut -> fadeIn(tween(240)) + slideInHorizontally(tween(240)) { -it / 10 } togetherWith fadeOut(tween(160))
                    overlayOut && !overlayIn -> fadeIn(tween(200)) togetherWith fadeOut(tween(200)) + slideOutHorizontally(tween(200)) { -it / 10 }
                    else -> fadeIn(tween(200)) togetherWith fadeOut(tween(120))
                }
            },
            label = "nav",
        ) { target ->
            when (target) {
                is Screen.Login -> LoginScreen(onClose = { logging = null }) { token ->
                    store.token = token
                    // Cleared before `goComment`, which is handed the same state.
                    logging = null
                    goComment(store, scope, loginForState, context, target.session)
                }
                is Screen.Detail -> key(target.session.slug) {
                    // Neighbours in the session list drive the reader's
                    // previous/next stepper.
                    val seasonSessions = sessions
                    // If the session is not in the list, `at` is -1, so `prev` is null and `next`
                    // is the first session.
                    val at = seasonSessions.indexOfFirst { it.slug == target.session.slug }
                    // The configured video cover, falling back to the session's
                    // own image.
                    val cover = config?.videoCover ?: target.session.image
                    // The scale is clamped before saving. For example, 2.0 is stored as 1.6 and
                    // 0.5 as 0.8.
                    SessionScreen(target.session, cover, textScale, { textScale = it.coerceIn(0.8f, 1.6f); store.textScale = textScale },
                        onClose = { openSession = null },
                        onComment = { goComment(store, scope, loginForState, context, target.session) },
                        onUrl = { openUrl(context, target.session.url) },
                        prev = seasonSessions.getOrNull(at - 1),
                        next = seasonSessions.getOrNull(at + 1),
                        onSelect = { openSession = it },
                        watched = target.session.slug in watched,
                        onToggle = { toggleWatched(store, watchedState, target.session.slug) })
                }
                Screen.Notices -> NoticesScreen(notices, onClose = { noticing = false }) { openUrl(context, it) }
                Screen.Shop -> ShopScreen(products) { openUrl(context, it) }
                Screen.Support -> SupportScreen(config, onEmail = { openExternal(context, it) }, onDial = { dial(context, it) }) { openUrl(context, it) }
                Screen.Home -> HomeScreen(sessions, config, list, watched, unread, shuffledResults,
                    onMarkRead = {
                        // Opening the notices marks them all read and seen.
                        Notices.markRead(context)
                        unread = 0
                        noticing = true
                        Notices.markSeen(context, notices.map { it.id })
                        sendPing(scope, store, context)
                    },
                    onReset = { resetWatched(store, watchedState) },
                    onOpen = { openSession = it }, onUrl = { openUrl(context, it) })
            }
        }
    }

    // The navigation bar shows only on the tab screens.
    if (openSession == null && logging == null && !noticing)
        NavigationBar(containerColor = Color.White) {
            NavigationBarItem(selected = tab == 0, onClick = { tab = 0 }, icon = { HomeIcon() }, label = { HomeLabel() })
            NavigationBarItem(selected = tab == 1, onClick = { tab = 1 }, icon = { ShopIcon() }, label = { ShopLabel() })
            NavigationBarItem(selected = tab == 2, onClick = { tab = 2 }, icon = { SupportIcon() }, label = { SupportLabel() })
            // Opens the website.
            NavigationBarItem(selected = false, onClick = { openUrl(context, SITE) }, icon = { GlobeIcon() }, label = { GlobeLabel() })
        }
    }
}
