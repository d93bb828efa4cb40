package net.galbevio.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Checks the notices as the closed app does, posting the new ones; returns how many were new. */
suspend fun checkNotices(ctx: Context): Int = Notices.check(ctx, false)

/** The background job that checks the notices while the app is closed. */
class NoticeWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        runCatching { checkNotices(applicationContext) }
        return Result.success()
    }
}
