package net.galbevio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The support screen lays out the support heading, the contact buttons,
// the support hours panel and the terms link.

@Composable
fun SupportScreen(config: AppConfig?, onBale: (String) -> Unit, onCall: (String) -> Unit, onTerms: (String) -> Unit) = Column(Modifier.fillMaxSize().statusBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Text("پشتیبانی", color = ink, fontWeight = FontWeight.Bold, fontSize = 28.sp)
    Text("برای سؤال و راهنمایی با ما در ارتباط باشید.", color = muted)
    // Each contact button appears only when its value is non-null.
    config?.supportBale?.let { bale -> BigButton("پیام در بله", color = teal) { onBale(bale) } }
    config?.supportPhone?.let { phone -> BigButton("تماس تلفنی", color = coral) { onCall(phone) } }
    // Shows the placeholder when neither contact exists, including when config itself is null.
    if (config?.supportBale == null && config?.supportPhone == null) Text("راه‌های ارتباطی به‌زودی اضافه می‌شود.", color = muted)
    config?.supportHours?.let { Panel(Modifier.fillMaxWidth()) { Text("ساعت پاسخگویی", fontWeight = FontWeight.Bold); Text(it, color = muted) } }
    // Weighted spacer takes the leftover column height, so the terms link sits at the bottom.
    Spacer(Modifier.weight(1f))
    // A null config or termsUrl falls back to the fixed terms address, so the link always opens
    // something.
    TextButton(onClick = { onTerms(config?.termsUrl ?: "https://support-site.example/terms-and-conditions/") }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("شرایط استفاده") }
}
