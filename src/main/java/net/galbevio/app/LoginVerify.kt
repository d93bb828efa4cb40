package net.galbevio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun verify(onDone: (String) -> Unit, phone: MutableState<String>, code: MutableState<String>, first: MutableState<String>, last: MutableState<String>) {
    val name = withContext(Dispatchers.IO) {
        Api.verify(phone.value, code.value, first.value, last.value)
    }
    // Runs back on the caller's dispatcher, only after Api.verify returns without throwing.
    onDone(name)
}
