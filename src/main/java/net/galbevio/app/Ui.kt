package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The app's palette.
val ink = Color(0xFF1F2933)
val muted = Color(0xFF66707A)
val coral = Color(0xFFE4572E)
val teal = Color(0xFF1B7F79)
val green = Color(0xFF2E9E5B)
val mint = Color(0xFFE2F4EF)

/** Latin digits as Persian ones. */
fun fa(s: String): String = s.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
fun fa(n: Int): String = fa(n.toString())

/** A price in Persian digits, whole numbers grouped by thousands. */
fun money(price: String): String =
    if (price.isNotEmpty() && price.all { it.isDigit() }) fa(price.reversed().chunked(3).joinToString("٬").reversed()) else fa(price)

private val texts = mapOf(
    "reset_title" to "شروع دوباره؟",
    "reset_body" to "همه‌ی علامت‌های «تماشا شده» پاک می‌شوند.",
    "reset_yes" to "بله، پاک شود",
    "reset_cancel" to "انصراف",
)

/** The text for a key. */
fun T(key: String): String = texts[key] ?: key

@Composable
fun BigButton(text: String, color: Color = coral, subtitle: String? = null, onClick: () -> Unit) = Button(
    onClick = onClick,
    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    shape = RoundedCornerShape(16.dp),
    colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
) {
    Column {
        Text(text, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        subtitle?.let { Text(it, fontSize = 13.sp) }
    }
}

@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    content = content,
)

@Composable fun HomeIcon() = Icon(Icons.Filled.Home, contentDescription = null)
@Composable fun HomeLabel() = Text("خانه")
@Composable fun ShopIcon() = Icon(Icons.Filled.ShoppingCart, contentDescription = null)
@Composable fun ShopLabel() = Text("فروشگاه")
@Composable fun SupportIcon() = Icon(Icons.Filled.Call, contentDescription = null)
@Composable fun SupportLabel() = Text("پشتیبانی")
@Composable fun GlobeIcon() = Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
@Composable fun GlobeLabel() = Text("سایت")
