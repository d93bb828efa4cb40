package net.galbevio.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field because registration must happen before the activity starts.
     */
    private val askNotify = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* the result is not used */ }

    // A new intent while the activity is running is handed to the UI.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls return the newest intent.
        setIntent(intent)
        pending.value = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))
        Notices.setup(this)
        Reminders.init(this)
        // The companion holder survives activity recreation, so the UI sees the launch intent.
        pending.value = intent
        // The notification permission is requested at runtime only from API 33.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            askNotify.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { App() }
    }

    companion object {
        // Latest intent the activity received, observed by the UI.
        val pending = mutableStateOf<Intent?>(null)
    }
}
