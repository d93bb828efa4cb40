package net.galbevio.app

import android.content.Context

/** Bildirimleri kontrol eder. */
suspend fun checkNotices(ctx: Context): Int = Notices.check(ctx, false)
