/*
 * Draws one product tile for a grid: a square image area, the name, then either a stock notice or
 * a price row. The caller passes the whole list plus an index, and the tile reads items[index].
 * Tapping the tile runs a click handler built from onOpen and the product.
 */
package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// One tile of the shop's two-column grid.
@Composable
fun shopProductItem(
    items: List<Product>,
    onOpen: (String) -> Unit,
    index: Int
) {
    // Throws IndexOutOfBoundsException when index is outside 0 until items.size, since no bounds
    // check is done here.
    val product = items[index]
    // Clipping comes before background and clickable, so the white fill and the touch ripple stay
    // inside the 20dp rounded corners. The click handler is remembered with onOpen and product as
    // keys, so a new one is built only when either changes.
    Column(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .clickable(onClick = remember(onOpen, product) { ShopScreenOpenAction(onOpen, product) })
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Full width plus aspectRatio(1f) makes this area a square as wide as the tile, so it
        // keeps its size while an image loads or when there is none.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(14.dp))
                .background(mint)
        ) {
            // With no image, the mint box stays as a placeholder.
            if (product.image != null) {
                // Crop fills the square and trims the overflow, keeping the image's proportions.
                AsyncImage(
                    model = product.image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Text(
            product.name,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            maxLines = 2
        )
        // Products not in stock show only this label and no price.
        if (!product.inStock) {
            Text("ناموجود", color = muted, fontSize = 13.sp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${money(product.price)} ${product.currency}",
                    color = coral,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )
                // The struck-through regular price appears only when the product is on sale and
                // regular has non-whitespace text. For example, onSale true with regular " " shows
                // just the current price.
                if (product.onSale && product.regular.isNotBlank()) {
                    Text(
                        money(product.regular),
                        color = muted,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.LineThrough
                    )
                }
            }
        }
    }
}
