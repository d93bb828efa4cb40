package net.galbevio.app

import android.app.Application
import androidx.work.Configuration

/** Gives WorkManager its configuration, so it starts on demand when the app first asks for it. */
class MainApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
