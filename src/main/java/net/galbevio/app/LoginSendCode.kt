package net.galbevio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendCode(phone: MutableState<String>, sent: MutableState<Boolean>) {
    withContext(Dispatchers.IO) { Api.requestCode(phone.value) }
    // Set only after requestCode returns; a throw leaves sent false.
    sent.value = true
}
