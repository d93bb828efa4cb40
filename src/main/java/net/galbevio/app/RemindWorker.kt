/*
 * Background job that posts any due reminder and then schedules the next one. Failures in either
 * step are swallowed, and the job always reports success.
 */
package net.galbevio.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RemindWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        runCatching { Reminders.fire(applicationContext) }
        runCatching { Reminders.plan(applicationContext) }   // نوبت بعد
        return Result.success()
    }
}
