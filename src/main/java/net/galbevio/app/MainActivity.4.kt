package net.galbevio.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onBack: () -> Unit, onDone: (name: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    var phone by remember { mutableStateOf("") }
    var phase by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Runs a network step in the background, marking the screen busy and reporting failures.
    fun run(block: suspend () -> Unit): Job = scope.launch {
        busy = true
        try {
            block()
        } catch (e: Exception) {
            // Any exception from a step ends up here as a long toast. Its text is empty when the
            // exception has no message.
            Toast.makeText(context, e.message ?: "", Toast.LENGTH_LONG).show()
        } finally {
            busy = false
        }
    }

    // The insets come before verticalScroll, so the scrollable area ends above the system bars and
    // keyboard. The padding after it applies to the scrolled content.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("عضویت با شماره موبایل", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("برای نوشتن دیدگاه در سایت، ابتدا با شماره‌ی موبایل خود عضو شوید.", color = muted)

        // The number is locked once a code is sent, so verification uses the same number the code
        // went to.
        OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("شماره موبایل (مثلاً 09xxxxxxxxx)") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            enabled = !codeSent, modifier = Modifier.fillMaxWidth())

        if (!codeSent) {
            OutlinedTextField(value = phase, onValueChange = { phase = it }, label = { Text("phase (از QR)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("code (از QR)") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            // codeSent flips only after requestCode returns without throwing, so a failed request
            // keeps this form showing.
            BigButton("دریافت کد", color = teal, onClick = { if (!busy) run { requestCode(phone); codeSent = true } })
        } else {
            // phase and code are hidden now, but their remembered values are still passed to
            // verifyCode.
            OutlinedTextField(value = otp, onValueChange = { otp = it }, label = { Text("کد ارسال‌شده") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth())
            BigButton("تأیید و ادامه", color = teal, onClick = {
                if (!busy) run { verifyCode(onDone, phone, otp, phase, code) }
            })
        }
        TextButton(onClick = onBack) { Text("انصراف و بازگشت") }
    }
}
