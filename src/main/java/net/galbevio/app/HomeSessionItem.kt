/*
 * Draws one row of a lazy session list as a white rounded card holding a 36dp circle badge, the
 * session title and a fixed label. The instance holds the list, the click handler and the watched
 * slugs; each invoke call reads the session at index, colours the badge by whether its slug is
 * watched, and calls onOpen with that session when the row is tapped.
 */
package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row in the session list; open handler wired per item via remember. */
internal class HomeSessionItem(
    private val items: List<Session>,
    private val onOpen: (Session) -> Unit,
    private val watched: Set<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the lookup throws.
        val s = items[index]
        // The click lambda is remembered with onOpen and s as keys, so it is rebuilt only when one
        // of them changes; clip comes before background so the white fill keeps the rounded
        // corners.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
                .clickable(onClick = remember(onOpen, s) { { onOpen(s) } }).padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, slug "intro" with watched {"intro"} shows the green badge with a check
            // mark; any other slug shows the order number on mint.
            val done = s.slug in watched
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(if (done) green else mint),
                contentAlignment = Alignment.Center,
            ) {
                if (done) Text("✓", color = Color.White, fontWeight = FontWeight.Bold)
                else Text(fa(s.order), color = teal, fontWeight = FontWeight.Bold)
            }
            // weight(1f) gives the title all leftover width, which pushes the label to the row's
            // end.
            Text(s.title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
            Text("رایگان", color = muted, fontSize = 13.sp)
        }
    }
}
