package net.galbevio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header item of the notices list: round back button followed by the title.
internal fun NoticesHeader(
    onBack: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before background so the white fill is cut to the circle, and the 44dp size
        // gives a circular tap target.
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color.White),
        ) {
            // The arrow is a text glyph, so it takes the same ink colour and bold weight as the
            // title.
            Text(
                text = "\u2190",
                color = ink,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = "اعلان\u200cها",
            color = ink,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
