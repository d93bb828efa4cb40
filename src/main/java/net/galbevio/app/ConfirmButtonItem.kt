/*
 * Wraps a shared boolean state in a lazy-list item that draws a full-width outlined confirm
 * button. Clicking sets the state to true, so whichever code holds the same MutableState sees the
 * change and recomposes.
 */
package net.galbevio.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ConfirmButtonItem(private val confirm: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // The click only sets true and never clears it, so any reset is up to the state's holder.
        // heightIn keeps the button at least 48dp tall.
        OutlinedButton(
            onClick = { confirm.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text("تأیید می‌کنم", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
    }
}
