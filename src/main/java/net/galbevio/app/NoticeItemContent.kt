/*
 * Builds the lazy-list item lambda that draws the notice at a given index as a rounded white card.
 * The card holds a title row, the body text and, for notices with a link, a link label. When a
 * link is present, the whole card becomes clickable through a NoticeLinkAction, which passes that
 * link to onLink.
 */
package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

// Card for one notice; clickable only when the notice carries a link.
internal fun NoticeItemContent(
    items: List<Notice>,
    onLink: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val notice = items[index]
    var modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(18.dp))
        .background(Color.White)
    if (notice.link != null) {
        // remember, keyed on onLink and notice, keeps the same handler object across
        // recompositions until either key changes.
        val onClick = remember(onLink, notice) { NoticeLinkAction(onLink, notice) }
        // clickable is added before padding, so the tap area covers the card's 16.dp padding too.
        modifier = modifier.clickable(onClick = onClick)
    }
    Column(
        modifier = modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the spare width, which pushes the ago text to the
            // row's end.
            Text(
                text = notice.title,
                modifier = Modifier.weight(1f),
                color = ink,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = ago(notice.id),
                color = muted,
                fontSize = 12.sp,
            )
        }
        Text(
            text = notice.body,
            color = ink,
            lineHeight = 26.sp,
        )
        // Same condition as the clickable check, so the label shows only on cards that respond to
        // taps.
        if (notice.link != null) {
            Text(
                text = "مشاهده ←",
                color = coral,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
