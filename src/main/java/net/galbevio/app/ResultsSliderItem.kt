/*
 * Shows a titled, horizontally scrolling row of result cards inside a lazy list. ResultsSliderItem
 * only holds the list, and its Content extension passes the list to ResultsSlider. ResultsSlider
 * stacks a bold heading above a LazyRow, with one card per ResultItem. Each card puts a cropped
 * circular image beside the bold name, with the result text beneath.
 */
package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

internal class ResultsSliderItem(private val results: List<ResultItem>) {
    @Composable
    fun LazyItemScope.Content() { ResultsSlider(results) }
}

// The members' results, one card each, side by side.
@Composable
fun ResultsSlider(results: List<ResultItem>) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("نتیجه‌ی دوستان", fontWeight = FontWeight.Bold, fontSize = 18.sp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items are index-based with no key, so cards are identified by position. An empty list
        // leaves only the heading.
        items(results.size) { i ->
            val r = results[i]
            // The fixed 260dp width keeps every card the same width; longer text wraps within it
            // instead.
            Panel(Modifier.width(260.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription marks the image as decorative. The background is
                    // applied after the clip, so it fills the circle behind the image, for example
                    // while it loads.
                    AsyncImage(model = r.image, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(52.dp).clip(CircleShape).background(mint))
                    Text(r.name, color = ink, fontWeight = FontWeight.Bold)
                }
                Text(r.text, color = muted, fontSize = 14.sp, lineHeight = 24.sp)
            }
        }
    }
}
