package net.galbevio.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One notice from /notices; the id is its Unix time in seconds. */
data class Notice(val id: Long, val title: String, val body: String, val link: String?)

/**
 * The notices kept in Store: the list (noticesCache), the newest id held (lastNotice), the newest
 * id read (seenNotice), and the ids seen but not yet reported by a ping (pendingSeen, reportedSeen).
 */
object Notices {
    const val CHANNEL = "notices"
    private const val WORK = "notices"

    /** The channels of the notices and of the reminders. */
    fun setup(ctx: Context) {
        val nm = NotificationManagerCompat.from(ctx)
        nm.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("اعلان‌ها").build())
        nm.createNotificationChannel(NotificationChannelCompat.Builder(Reminders.CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("یادآوری جلسه‌ها").build())
    }

    private fun parse(raw: String): List<Notice> {
        val arr = JSONObject(raw).getJSONArray("items")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Notice(o.getLong("id"), o.optString("title"), o.optString("body"), o.optString("link").ifBlank { null })
        }
    }

    /** Newest first. */
    fun saved(ctx: Context): List<Notice> =
        Store(ctx).noticesCache?.let { runCatching { parse(it) }.getOrNull() }.orEmpty()

    fun unread(ctx: Context): Int = Store(ctx).seenNotice.let { read -> saved(ctx).count { it.id > read } }

    fun markRead(ctx: Context) {
        val s = Store(ctx)
        s.seenNotice = maxOf(s.seenNotice, saved(ctx).maxOfOrNull { it.id } ?: 0L)
    }

    /** Queues the ids for the next ping; ids already reported are left out. */
    fun markSeen(ctx: Context, ids: List<Long>) {
        val s = Store(ctx)
        s.pendingSeen = s.pendingSeen + (ids.map { it.toString() } - s.reportedSeen)
    }

    /** Fetches the notices newer than the newest held, keeps them and, when the app is closed, posts them; returns how many were new. */
    fun check(ctx: Context, open: Boolean): Int {
        val s = Store(ctx)
        val since = s.lastNotice
        val fresh = parse(Api.noticesRaw(since)).filter { it.id > since }
        if (fresh.isEmpty()) return 0
        val all = (fresh + saved(ctx)).distinctBy { it.id }.sortedByDescending { it.id }
        s.noticesCache = JSONObject().put("items", JSONArray(all.map {
            JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("link", it.link ?: "")
        })).toString()
        s.lastNotice = all.first().id
        if (!open) fresh.forEach { post(ctx, it) }
        return fresh.size
    }

    private fun post(ctx: Context, n: Notice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("notice_id", n.id).putExtra("link", n.link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(ctx, n.id.toInt(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(teal.toArgb())
            .setContentTitle(n.title)
            .setContentText(n.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
            .setContentIntent(pi).setAutoCancel(true).build()
        NotificationManagerCompat.from(ctx).notify(n.id.toInt(), notification)
    }

    /** checkNotices runs every [hours], the first time [hours] from now: the open app polls by itself. */
    fun schedule(ctx: Context, hours: Int) {
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequest.Builder(NoticeWorker::class.java, hours.toLong(), TimeUnit.HOURS)
                .setInitialDelay(hours.toLong(), TimeUnit.HOURS).build(),
        )
    }
}

/** While the app is open: refreshes the notices and the unread count, then the config, every pollOpen minutes. */
suspend fun loadNotices(ctx: Context, onNotices: (List<Notice>) -> Unit, onUnread: (Int) -> Unit, onConfig: (AppConfig) -> Unit) {
    val store = Store(ctx)
    while (true) {
        runCatching { withContext(Dispatchers.IO) { Notices.check(ctx, true) } }
        onNotices(Notices.saved(ctx))
        onUnread(Notices.unread(ctx))
        val minutes = store.configCache?.let { runCatching { parseConfig(it).pollOpen }.getOrNull() } ?: 10
        delay(minutes * 60_000L)
        loadConfig(store, ctx, onConfig)
    }
}

/** Reports the device, the app's version, the token and the seen notice ids not yet reported. */
fun sendPingAction(store: Store, ctx: Context) {
    val seen = store.pendingSeen - store.reportedSeen
    Api.ping(store.deviceId, appVersion(ctx), store.token, seen.mapNotNull { it.toLongOrNull() })
    store.reportedSeen = store.reportedSeen + seen
    store.pendingSeen = store.pendingSeen - seen
}

// The notice list's placeholder.
@Composable
fun emptyNotice() = Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
    Text("اعلانی نیست.", color = muted)
}
