/*
 * Posts local reminders that nudge the user toward the next session, using one unique WorkManager
 * job. plan asks due for the next time from Store state and config, then enqueues RemindWorker or
 * cancels it. The worker calls fire and then plan, so the chain keeps itself going. progress and
 * seed record opened sessions and replan.
 */
package net.galbevio.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * یادآوری. یک worker برای «نوبت بعد» زمان‌بندی می‌شود و هر بار
 * نوبت بعد از نو حساب می‌شود.
 */
object Reminders {
    const val CHANNEL = "reminders"
    private const val WORK = "remind"
    private const val TOTAL = 12
    private const val H = 3_600_000L

    private val DEFAULT = Remind(
        on = true,
        start = "اپ رو نصب کردی، یعنی یه جای ذهنت تصمیمش رو گرفته. حالا فقط کافیه جلسه‌ی اول رو باز کنی و ببینی لاغری با ذهن از کجا شروع می‌شه.",
        startH = 12,
        msgs = listOf("جلسه‌ی {جلسه} منتظرته. همین چند دقیقه برای ذهنت کافیه."),
        everyH = 24,
        max = 7,
    )

    /**
     * A missing cache or a parse that throws falls back to DEFAULT.
     */
    private fun cfg(ctx: Context) = Store(ctx).configCache
        ?.let { raw -> runCatching { parseConfig(raw).remind }.getOrNull() }
        ?: DEFAULT

    /**
     * Opened keys that aren't integers are ignored; order 0 counts as opened but not as started.
     * For opened {0,1,3}, next gives 4, and finished becomes true once the highest order reaches
     * 12.
     */
    private fun orders(s: Store) = s.opened.mapNotNull { it.toIntOrNull() }
    private fun started(s: Store) = orders(s).any { it >= 1 }
    private fun next(s: Store) = (orders(s).maxOrNull() ?: 0) + 1
    private fun finished(s: Store) = (orders(s).maxOrNull() ?: 0) >= TOTAL

    /** ساعت آرام (۲۲–۹): پیام را به ساعت ۹ صبح موکول می‌کند. */
    private fun quiet(t: Long): Long {
        // 23:30 moves to 09:00 the next day, 03:00 moves to 09:00 the same day, and 14:00 is
        // unchanged; milliseconds are not reset.
        val c = Calendar.getInstance().apply { timeInMillis = t }
        val h = c.get(Calendar.HOUR_OF_DAY)
        if (h >= 22) { c.add(Calendar.DAY_OF_YEAR, 1) }
        if (h >= 22 || h < 9) {
            c.set(Calendar.HOUR_OF_DAY, 9)
            c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0)
        }
        return c.timeInMillis
    }

    private fun due(s: Store, c: Remind): Long? {
        if (!c.on || finished(s)) return null
        if (!started(s)) {
            if (s.startSent) return null   // پیام شروع فقط یک‌بار
            return quiet(s.installAt + c.startH * H)
        }
        // Once remindCount reaches max, spacing grows to 168 hours; with everyH 24 and max 7, the
        // eighth reminder comes a week after the seventh.
        val everyMs = if (s.remindCount >= c.max) 7 * 24 * H else c.everyH * H  // full: هفتگی
        return quiet(maxOf(s.lastProgressAt, s.lastRemindAt) + everyMs)
    }

    /** نقطهٔ شروع از اولین اجرا؛ سپس زمان‌بندی. */
    fun init(ctx: Context) {
        val s = Store(ctx)
        // Set only on the first run, so startH is measured from that moment.
        if (s.installAt == 0L) s.installAt = System.currentTimeMillis()
        plan(ctx)
    }

    /** زمانِ یادآورِ بعدی را حساب و (نه دقیق) زمان می‌بندد. */
    fun plan(ctx: Context) {
        val t = due(Store(ctx), cfg(ctx))
        val wm = WorkManager.getInstance(ctx)
        if (t == null) { wm.cancelUniqueWork(WORK); return }
        // An overdue time still waits at least one minute.
        val delay = maxOf(t - System.currentTimeMillis(), 60_000L)
        wm.enqueueUniqueWork(
            WORK, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(RemindWorker::class.java).setInitialDelay(delay, TimeUnit.MILLISECONDS).build(),
        )
    }

    /** یک جلسه باز/ثبت شد → پیشروی + باززمان‌بندی (یادآور عقب می‌رود). */
    fun progress(ctx: Context, order: Int) {
        val s = Store(ctx); val key = order.toString()
        // Repeat opens return early, so they don't reset the counters.
        if (key in s.opened) return
        s.opened += key
        // Resetting remindCount restores the everyH spacing.
        if (order >= 1) { s.lastProgressAt = System.currentTimeMillis(); s.remindCount = 0 }
        plan(ctx)
    }

    /** جلسه‌های بازشده (بدون اعلان) ثبت می‌شوند تا «جلسهٔ بعد» در یادآور جلو برود. */
    fun seed(ctx: Context, orders: List<Int>) {
        val s = Store(ctx); val keys = orders.map { it.toString() }
        val fresh = keys.filter { it !in s.opened }
        if (fresh.isEmpty()) return
        s.opened += fresh
        // Unlike progress, seed leaves remindCount alone and sets lastProgressAt only if it is
        // still zero.
        if (s.lastProgressAt == 0L) s.lastProgressAt = System.currentTimeMillis()
        plan(ctx)
    }

    /** در زمانِ سرسید اجرا می‌شود (تقریبی؛ با تلرانس). */
    fun fire(ctx: Context) {
        val s = Store(ctx); val c = cfg(ctx)
        val t = due(s, c) ?: return
        // WorkManager timing is inexact, so a job up to five minutes early still fires; an earlier
        // run does nothing, and the worker's plan call reschedules.
        if (t > System.currentTimeMillis() + 5 * 60_000L) return   // هنوز بیش از پنج دقیقه مانده
        if (!started(s)) {
            show(ctx, c.start, 1)
            s.startSent = true
        } else {
            val msgs = c.msgs.ifEmpty { DEFAULT.msgs }
            val n = next(s)
            // Messages rotate by remindIdx; with three messages, remindIdx 4 picks msgs[1].
            show(ctx, msgs[s.remindIdx % msgs.size].replace("{جلسه}", fa(n)), n)
            s.remindIdx += 1; s.remindCount += 1
        }
        // Set in both branches, so the next interval counts from this reminder.
        s.lastRemindAt = System.currentTimeMillis()
    }

    private fun show(ctx: Context, body: String, session: Int) {
        // Without the permission on Android 13+, nothing is shown, but fire still advances its
        // counters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("session", session).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code and notification id are both 7001, so each reminder replaces the last one
        // and FLAG_UPDATE_CURRENT refreshes the session extra.
        val pi = PendingIntent.getActivity(ctx, 7001, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(teal.toArgb())
            .setContentTitle("لاغری با ذهن")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi).setAutoCancel(true).build()
        NotificationManagerCompat.from(ctx).notify(7001, n)
    }
}
