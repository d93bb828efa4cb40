/*
 * Hosts the app's Compose UI in one activity and defines several of its screens plus small state
 * helpers. The activity copies every intent it receives into the shared pending state, draws
 * behind transparent system bars, calls Notices and Reminders setup, asks for notification
 * permission where needed and then shows App(). SupportScreen, SessionScreen and NoticesScreen
 * take their data and callbacks as parameters and report taps upward instead of changing shared
 * data themselves. LoginScreen keeps a two-step phone form in local state and runs its network
 * calls in a composition-bound coroutine scope with a busy flag.
 */
package net.galbevio.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color.TRANSPARENT
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity does no navigation itself; its only link to the UI is the pending intent state, and
 * App() is left to read it.
 */
class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the result API requires; the callback ignores whether the user granted the permission.
     */
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* the result is not used */ }

    // A new intent while the activity is running is handed to the UI.
    override fun onNewIntent(intent: Intent) {
        // setIntent makes later getIntent calls return this intent rather than the one that
        // started the activity.
        super.onNewIntent(intent)
        setIntent(intent)
        // Writing to the observable state makes any composable reading pending recompose with the
        // new intent.
        pending.value = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars are transparent with the light style, so the screens handle insets themselves
        // through statusBarsPadding and navigationBarsPadding.
        enableEdgeToEdge(SystemBarStyle.light(TRANSPARENT, TRANSPARENT), SystemBarStyle.light(TRANSPARENT, TRANSPARENT))
        Notices.setup(this)
        Reminders.init(this)
        // The launch intent is published here as well, so the UI handles the first intent and
        // later ones from onNewIntent the same way.
        pending.value = intent
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request, and it is also skipped once granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            askNotify.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { App() }
    }

    /**
     * Companion state belongs to the class rather than to one activity object, so a recreated
     * activity and the UI see the same holder.
     */
    companion object {
        // Latest intent the activity received, observed by the UI.
        val pending = mutableStateOf<Intent?>(null)
    }
}

// The support screen lays out the support heading, the contact buttons,
// the support hours panel and the terms link.

@Composable
fun SupportScreen(config: AppConfig?, onBale: (String) -> Unit, onCall: (String) -> Unit, onTerms: (String) -> Unit) = Column(Modifier.fillMaxSize().statusBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Text("پشتیبانی", color = ink, fontWeight = FontWeight.Bold, fontSize = 28.sp)
    Text("برای سؤال و راهنمایی با ما در ارتباط باشید.", color = muted)
    // Each contact button appears only when its config field is non-null, and the callback gets
    // that non-null value.
    config?.supportBale?.let { bale -> BigButton("پیام در بله", color = teal) { onBale(bale) } }
    config?.supportPhone?.let { phone -> BigButton("تماس تلفنی", color = coral) { onCall(phone) } }
    // The placeholder text shows when neither contact is set, including when config itself is
    // null.
    if (config?.supportBale == null && config?.supportPhone == null) Text("راه‌های ارتباطی به‌زودی اضافه می‌شود.", color = muted)
    config?.supportHours?.let { Panel(Modifier.fillMaxWidth()) { Text("ساعت پاسخگویی", fontWeight = FontWeight.Bold); Text(it, color = muted) } }
    // The weighted spacer takes the leftover height of the full-size column, pushing the terms
    // link to the bottom.
    Spacer(Modifier.weight(1f))
    // A configured terms URL wins; otherwise the fixed fallback address is passed to onTerms.
    TextButton(onClick = { onTerms(config?.termsUrl ?: "https://support-site.example/terms-and-conditions/") }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("شرایط استفاده") }
}

// A session's page: header image, title, media, text blocks and navigation buttons.
@Composable
fun SessionScreen(
    s: Session, cover: String?,
    textScale: Float, onScale: (Float) -> Unit,
    onBack: () -> Unit, onComment: () -> Unit, onSite: () -> Unit,
    prev: Session?, next: Session?, onGo: (Session) -> Unit,
    watched: Boolean, onToggleWatched: () -> Unit,
) {
    // The quick-access button uses this scroll state to jump to the video section.
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // VideoBlock and AudioBlock both read and set this one value, so each sees what the other last
    // chose; it starts empty.
    val shownMedia = remember { mutableStateOf("") }
    // با یک تأخیر کوتاه پخش‌کننده را اضافه می‌کنیم
    val mediaReady = remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once per entry into composition, so the players are composed
    // about 320 ms after the page first appears.
    LaunchedEffect(Unit) { delay(320); mediaReady.value = true }
    // Holds the video section's y offset within its parent, refreshed on each layout pass, for the
    // scroll jump.
    val videoTopY = remember { mutableStateOf(0) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // تصویرِ خود جلسه (بالای صفحه)
        Box(
            Modifier.fillMaxWidth().height(230.dp)
                .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                .background(Brush.linearGradient(listOf(teal, Color(0xFF2A9D8F)))),
        ) {
            // Without an image the gradient background of the header box stays visible.
            s.image?.let { url ->
                AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            // The dark-to-clear strip across the top keeps the white back button and status bar
            // readable over bright images.
            Box(
                Modifier.fillMaxWidth().height(90.dp)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent))),
            )
            IconButton(
                onClick = onBack,
                modifier = Modifier.statusBarsPadding().padding(12.dp).size(44.dp).clip(CircleShape).background(Color.White),
            ) { Icon(Icons.Filled.ArrowForward, contentDescription = "بازگشت", tint = ink) }
        }
        Column(
            Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(s.title, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)

            // دسترسی سریع به ویدیو و صدای جلسه (وقتی موجودند)
            if (s.video != null) {
                // animateScrollTo suspends, so it runs in the remembered scope; it uses the last
                // measured offset, which is 0 until the section has been laid out.
                OutlinedButton(
                    onClick = { scope.launch { scroll.animateScrollTo(videoTopY.value) } },
                    shape = RoundedCornerShape(14.dp),
                ) { Text("ویدیو و صدای جلسه  ←", fontWeight = FontWeight.SemiBold) }
            }

            // کنترل اندازهٔ نوشته
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("اندازه\u200cی نوشته", color = muted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // No bound is applied here; the caller's onScale decides what to keep, so
                    // repeated taps can move the value by 0.15 each time.
                    TextButton(onClick = { onScale(textScale + 0.15f) }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)) { Text("A+", fontWeight = FontWeight.Bold, color = teal) }
                    TextButton(onClick = { onScale(textScale - 0.15f) }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)) { Text("A−", fontWeight = FontWeight.Bold, color = teal) }
                }
            }

            // متن و گالری (ترتیب اصلی)
            s.blocks.forEach { block ->
                when (block) {
                    is Block.Text -> {
                        // Sizes scale linearly: at textScale 1.15 a body block is 16 × 1.15 = 18.4
                        // sp with line height 29 × 1.15 = 33.35 sp, and a heading is 21.85 sp.
                        val heading = block.heading
                        Text(block.text,
                            fontSize = ((if (heading) 19 else 16) * textScale).sp,
                            fontWeight = if (heading) FontWeight.Bold else FontWeight.Normal,
                            color = ink,
                            lineHeight = ((if (heading) 30 else 29) * textScale).sp)
                    }
                    is Block.Gallery -> GalleryBlock(block.images)
                }
            }
            // Shown only for truncated sessions, sending the reader to the full text through
            // onSite.
            if (s.truncated) { TextButton(onClick = onSite, content = { Text("خواندن متن کامل در سایت  ←", color = muted) }) }

            // پخش‌کننده، فایل‌ها و نظرات
            if (s.video != null) {
                // Only this column's position is tracked, since it is the scroll target.
                Column(
                    Modifier.onGloballyPositioned { videoTopY.value = it.positionInParent().y.toInt() },
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("ویدیوی جلسه", fontWeight = FontWeight.Bold, fontSize = 18.sp)

                    // پخش‌کننده‌ها را کمی بعد از باز شدن صفحه اضافه می‌کنیم
                    if (mediaReady.value) {
                        // Each player reports its choice through the lambda, which writes the
                        // shared shownMedia value.
                        VideoBlock(s.video, cover, shownMedia.value) { shownMedia.value = it }
                        if (s.audio != null) AudioBlock(s.audio, shownMedia.value) { shownMedia.value = it }
                    } else {
                        // Placeholders match the players' shapes, a 16:9 black box and a 112 dp
                        // white box, so the page height barely changes when the real players
                        // arrive.
                        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(20.dp)).background(Color.Black))
                        if (s.audio != null) {
                            Box(Modifier.fillMaxWidth().height(112.dp).clip(RoundedCornerShape(20.dp)).background(Color.White))
                        }
                    }

                    // پنل دانلود ویدیو و صدا
                    DownloadPanel(s.video, s.audio)
                }
                // The comment subtitle appears only for a positive count.
                BigButton("خواندن نوشته\u200cهای دیگران و انجام تمرینات", subtitle = if (s.commentCount > 0) "${fa(s.commentCount)} دیدگاه" else null, onClick = onComment)
            } else if (next != null) {
                // Sessions without video get a direct start button for the next session instead of
                // the comment button.
                BigButton("شروع جلسه ${fa(next.order)}", color = teal, onClick = { onGo(next) })
            }

            // ناوبری جلسهٔ قبل/بعد
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The button is disabled when prev is null, and its label falls back to a generic
                // text; order 0 is labelled as the introduction.
                OutlinedButton(onClick = { prev?.let(onGo) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = prev != null, shape = RoundedCornerShape(14.dp)) {
                    Text("→ " + (prev?.let { if (it.order == 0) "مقدمه" else "جلسه ${fa(it.order)}" } ?: "جلسه قبل"))
                }
                // The next label has no order-0 case, since a following session is labelled by its
                // number.
                OutlinedButton(onClick = { next?.let(onGo) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = next != null, shape = RoundedCornerShape(14.dp)) {
                    Text((next?.let { "جلسه ${fa(it.order)}" } ?: "جلسه بعد") + " ←")
                }
            }

            // علامت «تماشا شده» (جلسات؛ برای مقدمه نیست)
            if (s.order > 0) {
                // The two styles show the current watched state, and both call the same toggle, so
                // the caller flips the value.
                if (watched) {
                    Button(
                        onClick = onToggleWatched, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = green),
                    ) { Text("✓ دیده شد — لمس کن تا برداشته شود", fontWeight = FontWeight.SemiBold) }
                } else {
                    OutlinedButton(
                        onClick = onToggleWatched, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = RoundedCornerShape(16.dp),
                    ) { Text("علامت‌زدن به‌عنوان «تماشا شده»", fontWeight = FontWeight.SemiBold) }
                }
            }

            // The spacer takes the navigation-bar inset on top of its 24 dp, keeping the last
            // button clear of the bar.
            Spacer(Modifier.navigationBarsPadding().height(24.dp))
        }
    }
}

@Composable
fun LoginScreen(onBack: () -> Unit, onDone: (token: String) -> Unit) {
    // The scope is cancelled when LoginScreen leaves composition, which also cancels any request
    // still running.
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    // phone, phase and code are typed in the first step; otp in the second.
    var phone by remember { mutableStateOf("") }
    var phase by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Runs a network step in the background, marking the screen busy and reporting failures.
    fun run(block: suspend () -> Unit): Job = scope.launch {
        // busy is set inside the coroutine, so a second tap in the same frame could pass the guard
        // before it becomes true.
        busy = true
        try {
            block()
        } catch (e: Exception) {
            // Any Exception from the block becomes a long toast with its message, or an empty
            // message when it has none.
            Toast.makeText(context, e.message ?: "", Toast.LENGTH_LONG).show()
        } finally {
            // The finally block clears busy on success, failure and cancellation alike.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("عضویت با شماره موبایل", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("برای نوشتن دیدگاه در سایت، ابتدا با شماره‌ی موبایل خود عضو شوید.", color = muted)

        // Once a code is sent the phone field locks, so the number used in the second step matches
        // the one the code was requested for.
        OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("شماره موبایل (مثلاً 09xxxxxxxxx)") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            enabled = !codeSent, modifier = Modifier.fillMaxWidth())

        if (!codeSent) {
            OutlinedTextField(value = phase, onValueChange = { phase = it }, label = { Text("phase (از QR)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("code (از QR)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            // codeSent flips only after requestCode returns normally, so a thrown error leaves the
            // first step on screen.
            BigButton("دریافت کد", color = teal, onClick = { if (!busy) run { requestCode(phone); codeSent = true } })
        } else {
            OutlinedTextField(value = otp, onValueChange = { otp = it }, label = { Text("کد ارسال‌شده") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth())
            // The second step passes onDone with all four inputs to verifyCode, which decides when
            // onDone runs.
            BigButton("تأیید و ادامه", color = teal, onClick = {
                if (!busy) run { verifyCode(onDone, phone, otp, phase, code) }
            })
        }
        TextButton(onClick = onBack) { Text("انصراف و بازگشت") }
    }
}

@Composable
fun NoticesScreen(notices: List<Notice>, onBack: () -> Unit, onLink: (String) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // NoticesHeader(onBack) returns the composable lambda used as the header item's content.
        item(content = NoticesHeader(onBack))
        if (notices.isEmpty()) item { emptyNotice() }
        // With an empty list this adds zero items, leaving the header and the empty-state item.
        items(notices.size, itemContent = NoticeItemContent(notices, onLink))
    }
}

/**
 * Reads the current text from a state holder.
 */
internal fun loginText(state: MutableState<String>) = state.value
/**
 * Writes the busy flag.
 */
private fun setLoginBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Runs the block while the busy flag is set; any failure is shown as a long toast.
private fun launchLogin(scope: CoroutineScope, context: Context, busy: MutableState<Boolean>, block: suspend () -> Unit): Job {
    // Unlike run, the flag is cleared after the try/catch rather than in a finally block, and a
    // missing message falls back to a fixed error text.
    return scope.launch {
        setLoginBusy(busy, true)
        try { block() } catch (e: Exception) { Toast.makeText(context, e.message ?: "خطا", Toast.LENGTH_LONG).show() }
        setLoginBusy(busy, false)
    }
}
// Relative day/month text for a Unix time in seconds.
fun ago(time: Long): String {
    // Whole days by integer division: a time 3 days and 5 hours ago gives 3, and any future time
    // gives a negative count.
    val days = ((System.currentTimeMillis() / 1000 - time) / 86400).toInt()
    // Zero or negative days give the today text and 1 gives yesterday; below 30 it counts days,
    // then whole 30-day months, so 45 days gives 1 month.
    return when {
        days <= 0 -> "امروز"
        days == 1 -> "دیروز"
        days < 30 -> "${fa(days)} روز پیش"
        else -> "${fa(days / 30)} ماه پیش"
    }
}

/**
 * These setters only assign the given value to the holder, so readers of each state recompose with
 * the new list or config.
 */
internal fun setSessions(state: MutableState<List<Session>>, value: List<Session>) { state.value = value }
internal fun setConfig(state: MutableState<AppConfig>, value: AppConfig) { state.value = value }
internal fun setProducts(state: MutableState<List<Product>>, value: List<Product>) { state.value = value }
internal fun setResults(state: MutableState<List<ResultItem>>, value: List<ResultItem>) { state.value = value }
internal fun setNotices(state: MutableState<List<Notice>>, value: List<Notice>) { state.value = value }
