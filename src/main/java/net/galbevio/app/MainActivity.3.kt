package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// A session's page: header image, title, media, text blocks and navigation buttons.
@Composable
fun SessionScreen(
    s: Session, cookie: String?,
    textScale: Float, onScale: (Float) -> Unit,
    onBack: () -> Unit, onComment: () -> Unit, onSite: () -> Unit,
    prev: Session?, next: Session?, onGo: (Session) -> Unit,
    watched: Boolean, onToggleWatched: () -> Unit,
) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // VideoBlock and AudioBlock both read and write this one value, so it holds only one player's
    // entry at a time.
    val shownMedia = remember { mutableStateOf("") }
    // با یک تأخیر کوتاه پخش‌کننده را اضافه می‌کنیم
    val mediaReady = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition. For the first 320 ms the players are not
    // composed, and fixed-size placeholder boxes stand in their place.
    LaunchedEffect(Unit) { delay(320); mediaReady.value = true }
    // The video section's y offset within its parent, in pixels. It stays 0 until that section is
    // laid out, so a tap before then scrolls to the top.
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
            // With no image, only the teal gradient shows behind the header.
            s.image?.let { url ->
                AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            // A dark strip fading down over the top 90 dp, drawn behind the white back button.
            Box(
                Modifier.fillMaxWidth().height(90.dp)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent))),
            )
            // statusBarsPadding keeps the button below the status bar.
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
                // Shown under the same s.video condition as the section whose position it scrolls
                // to.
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
                    // Each tap passes the raw value ±0.15 to onScale, for example 1.0 to 1.15 to
                    // 1.3. No bound is applied here.
                    TextButton(onClick = { onScale(textScale + 0.15f) }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)) { Text("A+", fontWeight = FontWeight.Bold, color = teal) }
                    TextButton(onClick = { onScale(textScale - 0.15f) }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)) { Text("A−", fontWeight = FontWeight.Bold, color = teal) }
                }
            }

            // متن و گالری (ترتیب اصلی)
            s.blocks.forEach { block ->
                when (block) {
                    is Block.Text -> {
                        val heading = block.heading
                        // Headings use 19 sp with 30 sp line height and body text 16 sp with 29.
                        // Both are multiplied by textScale, so at 1.3 body text is 20.8 sp on 37.7
                        // sp lines.
                        Text(block.text,
                            fontSize = ((if (heading) 19 else 16) * textScale).sp,
                            fontWeight = if (heading) FontWeight.Bold else FontWeight.Normal,
                            color = ink,
                            lineHeight = ((if (heading) 30 else 29) * textScale).sp)
                    }
                    is Block.Gallery -> GalleryBlock(block.images)
                }
            }
            // Shown only when the session's text is marked as cut short.
            if (s.truncated) { TextButton(onClick = onSite, content = { Text("خواندن متن کامل در سایت  ←", color = muted) }) }

            // پخش‌کننده، فایل‌ها و نظرات
            if (s.video != null) {
                // Reports the section's position on every layout so videoTopY stays current as
                // text size changes.
                Column(
                    Modifier.onGloballyPositioned { videoTopY.value = it.positionInParent().y.toInt() },
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("ویدیوی جلسه", fontWeight = FontWeight.Bold, fontSize = 18.sp)

                    // پخش‌کننده‌ها را کمی بعد از باز شدن صفحه اضافه می‌کنیم
                    if (mediaReady.value) {
                        // Both players get the same shownMedia value and write back to it through
                        // their callbacks.
                        VideoBlock(s.video, cookie, shownMedia.value) { shownMedia.value = it }
                        if (s.audio != null) AudioBlock(s.audio, shownMedia.value) { shownMedia.value = it }
                    } else {
                        // A 16:9 black box, the same shape the video player takes, until
                        // mediaReady turns true.
                        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(20.dp)).background(Color.Black))
                        if (s.audio != null) {
                            Box(Modifier.fillMaxWidth().height(112.dp).clip(RoundedCornerShape(20.dp)).background(Color.White))
                        }
                    }

                    // پنل دانلود ویدیو و صدا
                    DownloadPanel(s.video, s.audio)
                }
                // The subtitle is dropped when there are no comments.
                BigButton("خواندن نوشته\u200cهای دیگران و انجام تمرینات", subtitle = if (s.commentCount > 0) "${fa(s.commentCount)} دیدگاه" else null, onClick = onComment)
            } else if (next != null) {
                // Without a video, this offers the next session instead, and shows nothing if
                // there is none.
                BigButton("شروع جلسه ${fa(next.order)}", color = teal, onClick = { onGo(next) })
            }

            // ناوبری جلسهٔ قبل/بعد
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Disabled when prev is null. Its label then falls back to generic text.
                OutlinedButton(onClick = { prev?.let(onGo) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = prev != null, shape = RoundedCornerShape(14.dp)) {
                    // Order 0 gets its own label instead of a session number.
                    Text("→ " + (prev?.let { if (it.order == 0) "مقدمه" else "جلسه ${fa(it.order)}" } ?: "جلسه قبل"))
                }
                OutlinedButton(onClick = { next?.let(onGo) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = next != null, shape = RoundedCornerShape(14.dp)) {
                    Text((next?.let { "جلسه ${fa(it.order)}" } ?: "جلسه بعد") + " ←")
                }
            }

            // علامت «تماشا شده» (جلسات؛ برای مقدمه نیست)
            if (s.order > 0) {
                // Reached only for order above 0, so the order-0 session has no watched toggle.
                // Both buttons call the same toggle.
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

            // navigationBarsPadding keeps the last buttons clear of the navigation bar.
            Spacer(Modifier.navigationBarsPadding().height(24.dp))
        }
    }
}
