/*
 * Renders a progress summary for the session list: a fixed heading, then, when any session has a
 * positive order, a watched count and a matching progress bar. A session counts as watched when
 * its slug is in the watched set. Sessions with order 0 or below are left out of both numbers.
 */
package net.galbevio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SessionCountItem(private val sessions: List<Session>, private val watched: Set<String>) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("۱۲ جلسه رایگان", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // Only sessions with order > 0 count; for example, orders 0, 1, 2, 3 give chosen = 3.
            val chosen = sessions.count { it.order > 0 }
            // This guard keeps the division below from ever running with chosen = 0.
            if (chosen > 0) {
                // The sessions counted here are a subset of those counted in chosen, so done ≤
                // chosen and progress stays within 0..1; for example, 2 watched of 3 gives about
                // 0.667.
                val done = sessions.count { it.order > 0 && it.slug in watched }
                Text("${fa(done)} از ${fa(chosen)} جلسه مشاهده شد", color = muted, fontSize = 13.sp)
                LinearProgressIndicator(
                    progress = { done.toFloat() / chosen },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = green, trackColor = mint,
                )
            }
        }
    }
}
