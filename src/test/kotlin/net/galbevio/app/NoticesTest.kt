package net.galbevio.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theListIsReadSeenReportedOnceAndOpensLinks() {
        val server = Stub.server
        launch().use {
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("اعلان‌ها") and hasText("۲")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("اعلان‌ها").performClick()
            compose.shows("جلسه‌ی تازه")
            compose.shows("جلسه‌ی چهارم اضافه شد.")
            compose.shows("ماه پیش")
            compose.shows("از همراهی شما خوشحالیم.")
            assertEquals(0, Notices.unread(app))
            await { server.log.any { it.contains("seen=[") && it.contains("1765000000") && it.contains("1764000000") } }
            compose.onNodeWithText("مشاهده ←").performClick()
            assertEquals("${server.base}/site/session-4/", nextOpened().dataString)
            compose.onNodeWithText("\u2190").performClick()
            compose.shows("لاغری با ذهن")
            compose.onNode(hasContentDescription("اعلان‌ها") and hasText("۲")).assertDoesNotExist()
            // Seen again: the ids are not reported twice.
            val pings = server.log.count { it.startsWith("ping") }
            compose.onNodeWithContentDescription("اعلان‌ها").performClick()
            await { server.log.count { it.startsWith("ping") } > pings }
            assertTrue(server.log.last { it.startsWith("ping") }.endsWith("seen=[]"))
        }
        val empty = stubWith { File(it, "notices.json").writeText("{\"items\": []}") }
        Store(app).apply { noticesCache = null; lastNotice = 0 }
        launch(empty).use {
            compose.onNodeWithContentDescription("اعلان‌ها").performClick()
            compose.shows("اعلانی نیست.")
        }
    }

    @Test
    fun theBackgroundCheckPostsANewNoticeWhoseTapOpensIt() {
        val server = Stub.server
        launch().use {
            await { WorkManager.getInstance(app).getWorkInfosForUniqueWork("notices").get().any { w -> w.state == WorkInfo.State.ENQUEUED && NoticeWorker::class.java.name in w.tags } }
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Store(app).apply { noticesCache = null; lastNotice = 1764000000 }
        val result = runBlocking { TestListenableWorkerBuilder<NoticeWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val posted = postedNotifications()
        assertEquals(listOf("جلسه‌ی تازه"), posted.map { shadowOf(it).contentTitle.toString() })
        val tap = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(1765000000L, tap.getLongExtra("notice_id", 0))
        launch(intent = Intent(tap)).use {
            assertEquals("${server.base}/site/session-4/", nextOpened().dataString)
            await { server.log.any { it.startsWith("ping") && it.endsWith("seen=[1765000000]") } }
        }
        // The tap also names a session, before the sessions load: the notice's link opens once.
        Store(app).sessionsCache = null
        launch(intent = Intent(tap).putExtra("session", 4)).use {
            compose.shows("A+")
            assertEquals(1, generateSequence { shadowOf(app).nextStartedActivity }.count { it.dataString == "${server.base}/site/session-4/" })
        }
    }
}
