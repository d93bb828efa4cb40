package net.galbevio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Builds the items of the home screen's lazy column.
private fun LazyListScope.homeLazyColumnContent(
    orderedSessions: List<Session>,
    todaySessions: List<Session>,
    attendedIds: Set<Any>,
    onOpenShop: () -> Unit,
    pendingPayments: Int,
    info: AppConfig,
    onInstallApk: (Any) -> Unit,
    onSubmitAttendance: (Any) -> Unit,
    showQr: MutableState<Boolean>
) {
item {
    homeHeaderItem(onOpenShop, pendingPayments)
}

item {
    homeConfigItem(info, onInstallApk)
}

// Placeholder item, shown only when there are no sessions. A null key and content type let Compose
// key it by position.
if (orderedSessions.isEmpty()) {
item(null, null, ComposableSingletonsMainActivity.lambda17)
}

// Only the first session with order 0 is shown, even if there are several.
orderedSessions.firstOrNull { it.order == 0 }?.let { setSession ->
item {
    homeSessionItem(onSubmitAttendance, setSession)
}

}

item {
    homeSetItem(orderedSessions, attendedIds)
}

if (todaySessions.isNotEmpty()) {
item {
    homeListItem(todaySessions)
}

}

// Sessions with order 0 get their own item above, so only positive orders are listed here. A
// negative order appears in neither place.
val paidOtherSessions = orderedSessions.filter { it.order > 0 }

// Items are keyed by index, so reordering recomposes by position.
items(paidOtherSessions.size) { index ->
    homeOrderedItem(paidOtherSessions, onSubmitAttendance, attendedIds, index)
}

if (attendedIds.isNotEmpty()) {
item {
    homeStateItem(showQr)
}

}

}

@Composable
fun ShopScreen(products: List<Product>, onOpen: (String) -> Unit) {
Column(
    Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .padding(horizontal = 20.dp, vertical = 0.dp),
    Arrangement.Top,
    Alignment.Start,
    {
        Spacer(Modifier.height(20.dp))
        Text("فروشگاه", color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("محصولات و دوره\u200cهای سایت", color = Muted)
        Spacer(Modifier.height(12.dp))
        // The grid below is still composed, just empty.
        if (products.isEmpty()) {
            Text("محصولی برای نمایش نیست.", color = Muted)
        }
        // weight(1f) gives the grid the height left under the header so it scrolls inside the
        // column.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = {
                items(products.size, null, null) { index ->
                    shopProductItem(products, onOpen, index)
                }
            }
        )
    }
)
}
