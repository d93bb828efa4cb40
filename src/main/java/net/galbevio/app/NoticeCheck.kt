package net.galbevio.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Bildirimleri kontrol eder. */
suspend fun checkNotices(ctx: Context): Int = Notices.check(ctx, false)

/** The background job that checks the notices while the app is closed. */
class NoticeWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        runCatching { checkNotices(applicationContext) }
        return Result.success()
    }
}
