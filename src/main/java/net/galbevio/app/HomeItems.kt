package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Home's first row: the app's title and the bell, badged with the unread notice count.
@Composable
fun homeHeaderItem(onBell: () -> Unit, unread: Int) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text("لاغری با ذهن", Modifier.weight(1f), color = ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    IconButton(onClick = onBell) {
        BadgedBox(badge = { if (unread > 0) Badge(containerColor = coral) { Text(fa(unread)) } }) {
            Icon(Icons.Filled.Notifications, contentDescription = "اعلان‌ها", tint = ink)
        }
    }
}

// The banner from /config, opening its link; nothing without a banner.
@Composable
fun homeConfigItem(config: AppConfig?, onLink: (String) -> Unit) {
    val banner = config?.bannerUrl ?: return
    AsyncImage(
        model = banner, contentDescription = "بنر", contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxWidth().aspectRatio(2.5f).clip(RoundedCornerShape(20.dp)).background(mint)
            .clickable { config.bannerLink?.let(onLink) },
    )
}

// The intro (order 0) card.
@Composable
fun homeSessionItem(onOpen: (Session) -> Unit, intro: Session) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(teal)
        .clickable(onClick = remember(onOpen, intro) { OpenSessionClick(onOpen, intro) }).padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    Text("مقدمه", color = mint, fontSize = 13.sp)
    Text(intro.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
}

// The placeholder of an empty session list.
@Composable
fun emptySessions() = Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
    Text("هنوز جلسه‌ای نیامده است. اتصال اینترنت را بررسی کنید.", color = muted)
}
