package net.galbevio.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Offline downloads, stored in the app's own files directory.
 * Progress is observable state, so the UI updates by itself.
 */
object Downloads {

    // applicationScope-style holder that outlives any Activity.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Jobs are tracked so the user can cancel.
    private val jobs = mutableMapOf<String, Job>()

    // url -> progress (0..1). Presence means a download is running.
    val progress = mutableStateMapOf<String, Float>()

    // Bumped whenever files change so composables re-check existence.
    var changed by mutableStateOf(0)

    /** Local file for a media URL — we keep the original filename. */
    fun file(ctx: Context, url: String): File {
        val dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "media")
        dir.mkdirs()
        return File(dir, url.substringAfterLast('/'))
    }

    fun has(ctx: Context, url: String): Boolean = file(ctx, url).exists()

    /** Playback source: the local file when present, the URL otherwise. */
    fun source(ctx: Context, url: String): String =
        file(ctx, url).let { if (it.exists()) Uri.fromFile(it).toString() else url }

    fun start(ctx: Context, url: String) {
        // A key in progress marks a running download, and it is set before launch, so a second tap
        // on the same URL is ignored.
        if (progress.containsKey(url)) return // already running
        // The job outlives the caller, so it keeps the application context rather than an
        // Activity.
        val app = ctx.applicationContext
        progress[url] = 0f
        jobs[url] = scope.launch {
            val target = file(app, url)
            // Bytes go to a .part file and reach the real name only by rename, so has() never sees
            // a half-written file.
            val part = File(target.path + ".part")
            var ok = false
            try {
                val con = URL(url).openConnection() as HttpURLConnection
                con.connectTimeout = 15000
                con.readTimeout = 30000
                if (con.responseCode >= 400) { con.disconnect(); throw IOException() }
                val total = con.contentLengthLong
                con.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        var lastReport = 0L
                        while (true) {
                            // A blocking read does not react to cancellation, so it is checked
                            // once per 64 KB chunk.
                            ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Throttle UI updates to ~every 512 KB.
                            if (total > 0 && done - lastReport > 512 * 1024) {
                                lastReport = done
                                // For example, 600,000 of 2,000,000 bytes gives 0.3. With an
                                // unknown length (-1), progress stays at 0 until the end.
                                val p = done.toFloat() / total
                                withContext(Dispatchers.Main) { progress[url] = p }
                            }
                        }
                    }
                }
                // A valid file must be complete.
                if (total > 0 && part.length() != total) throw IOException()
                ok = part.renameTo(target)
            } catch (e: CancellationException) {
                // Cancellation raised by ensureActive lands here, and setting ok suppresses the
                // error toast.
                ok = true // user cancelled — no error toast
            } catch (e: Exception) {
                // network error / partial file
            } finally {
                // A failed or cancelled download leaves no .part behind.
                if (!target.exists()) part.delete()
                // NonCancellable lets this cleanup run in a cancelled job; otherwise the URL would
                // stay in progress and jobs.
                withContext(NonCancellable + Dispatchers.Main) {
                    progress.remove(url)
                    jobs.remove(url)
                    changed++
                    if (!ok) {
                        Toast.makeText(
                            app, "دانلود انجام نشد. اتصال اینترنت را بررسی کنید.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Nothing happens when no download is running for this URL.
     */
    fun cancel(url: String) {
        jobs[url]?.cancel()
    }

    fun delete(ctx: Context, url: String) {
        file(ctx, url).delete()
        changed++
    }
}
