/*
 * UI tests of a session's screen, run against the stub server's data. They cover the blocks and
 * media players it shows, the A+ and A− text size buttons and the scale they store, moving between
 * sessions and marking them watched, and keeping or deleting a downloaded file. Each test drives
 * the app through launch and the compose rule, then checks both the screen and what Store or
 * Downloads holds afterwards.
 */
package net.galbevio.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The font size of the node with this text as a bare number, without its unit.
     */
    private fun fontSize(text: String) = compose.styleOf(text).fontSize.value

    /**
     * Opens a session from the list and waits for the A+ button, which shows that the session
     * screen is up.
     */
    private fun open(title: String) {
        compose.scrollTo(title).performClick()
        compose.shows("A+")
    }

    @Test
    fun sessionShowsItsBlocksPlayersAndKeepsTheTextSize() {
        launch().use {
            open("جلسه اول: گرسنگی واقعی")
            // A heading block is drawn at 19 and body text at 16 at the starting scale.
            assertEquals(19f, fontSize("گرسنگی یا عادت؟"), 0.01f)
            assertEquals(16f, fontSize("پیش از هر وعده"), 0.01f)
            compose.shows("• آب بنوش")
            compose.scrollTo("خواندن متن کامل در سایت").performClick()
            // The full-text link opens the session's page on the site under the stub server's
            // base.
            assertEquals(Stub.server.base + "/site/session-1/", nextOpened().dataString)
            // The players come after a short delay; one plays at a time.
            compose.scrollTo("پخش صدا")
            compose.onNodeWithContentDescription("پخش ویدیو").performClick()
            // The video's play control disappearing is how the test sees that the video has
            // started.
            compose.waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("پخش ویدیو")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("پخش صدا").performClick()
            compose.shows("توقف صدا")
            // The play control coming back after the audio starts shows that the video was paused.
            compose.onNodeWithContentDescription("پخش ویدیو").assertExists()
            compose.shows("دانلود ویدیو")
            compose.shows("دانلود صدا")
            compose.scrollTo("۱۲ دیدگاه")
            // Six presses stop at 1.6 whatever the step, so 1.6 is the upper bound. The single A−
            // that follows leaves 1.45.
            repeat(6) { compose.scrollTo("A+").performClick() }
            assertEquals(1.6f, Store(app).textScale, 0.001f)
            compose.onNodeWithText("A−").performClick()
        }
        launch().use {
            open("جلسه اول: گرسنگی واقعی")
            // A fresh launch draws body text at 16 × 1.45, so the scale was kept in Store across
            // launches.
            assertEquals(16f * 1.45f, fontSize("پیش از هر وعده"), 0.01f)
            repeat(6) { compose.onNodeWithText("A−").performClick() }
            // Six presses down from 1.45 stop at 0.8, the lower bound.
            assertEquals(0.8f, Store(app).textScale, 0.001f)
        }
    }

    @Test
    fun stepsThroughSessionsMarksWatchedAndGoesBack() {
        launch().use {
            open("جلسه دوم: بدون رژیم")
            // The next-session button on session 2 leads to session 3.
            compose.scrollTo("جلسه ۳ ←").performClick()
            compose.shows("جلسه سوم: خواب و وزن")
            // No video here: the next session is offered instead.
            compose.scrollTo("شروع جلسه ۴").performClick()
            compose.shows("جلسه چهارم: حرکت")
            compose.scrollTo("→ جلسه ۳").performClick()
            compose.shows("جلسه سوم: خواب و وزن")
            compose.scrollTo("علامت‌زدن به‌عنوان «تماشا شده»").performClick()
            compose.shows("✓ دیده شد")
            // Marking watched stores the session's slug, not its number.
            assertEquals(setOf("session-3"), Store(app).watched)
            compose.onNodeWithContentDescription("بازگشت").performScrollTo().performClick()
            // The list's counter counts the watched sessions out of four.
            compose.scrollTo("۱ از ۴ جلسه مشاهده شد")
            compose.scrollTo("جلسه سوم: خواب و وزن").performClick()
            // Pressing the watched badge unmarks the session again.
            compose.scrollTo("✓ دیده شد").performClick()
            compose.shows("علامت‌زدن به‌عنوان «تماشا شده»")
            assertEquals(emptySet<String>(), Store(app).watched)
            // System back from the session screen returns to the list, whose counter is back to
            // zero.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.scrollTo("۰ از ۴ جلسه مشاهده شد")
        }
    }

    @Test
    fun downloadKeepsTheMediaOnDiskUntilDeleted() {
        val url = Stub.server.base + "/files/session-1.mp4"
        launch().use {
            open("جلسه اول: گرسنگی واقعی")
            compose.scrollTo("دانلود ویدیو").performClick()
            compose.shows("لغو ویدیو").performClick()
            compose.shows("دانلود ویدیو")
            // Cancelling mid-download keeps no file and shows no toast.
            assertFalse(Downloads.has(app, url))
            assertEquals(null, ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText("دانلود ویدیو").performClick()
            compose.shows("لغو ویدیو")
            // Waits up to 20 seconds. The stub sends bodies over 256 KB in 64 KB pieces with a
            // pause after each one, so this download is slower than an instant copy.
            compose.shows("حذف ویدیو", 20_000)
            // The stub's video for session 1 is 1 MB, and all of it is kept.
            assertEquals(1024 * 1024L, Downloads.file(app, url).length())
            // Once a file is kept, playback reads the local file instead of the URL.
            assertTrue(Downloads.source(app, url).startsWith("file:"))
            compose.onNodeWithText("حذف ویدیو").performClick()
            compose.shows("دانلود ویدیو")
            // Deleting removes the file, and the download button returns.
            assertFalse(Downloads.has(app, url))
            // A file the server does not have: the failure toast, and nothing kept.
            compose.onNodeWithContentDescription("بازگشت").performScrollTo().performClick()
            open("جلسه دوم: بدون رژیم")
            compose.scrollTo("دانلود ویدیو").performClick()
            await { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("دانلود انجام نشد. اتصال اینترنت را بررسی کنید.", ShadowToast.getTextOfLatestToast())
            assertFalse(Downloads.has(app, Stub.server.base + "/files/session-2.mp4"))
        }
    }
}
