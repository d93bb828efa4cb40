package net.galbevio.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun homeListShowsIntroProgressBannerResultsAndOpensARow() {
        Store(app).watched = setOf("session-1")
        launch().use {
            compose.shows("مقدمه: لاغری از ذهن شروع می‌شود")
            compose.shows("۱ از ۴ جلسه مشاهده شد")
            compose.onNodeWithContentDescription("بنر").performClick()
            assertEquals(Stub.server.base + "/site/offer/", nextOpened().dataString)
            compose.scrollTo("در سه ماه هفت کیلو کم کردم")
            compose.scrollTo("جلسه اول: گرسنگی واقعی")
            // The watched row has a check in place of its order badge; the others keep their number.
            compose.shows("✓")
            compose.scrollTo("جلسه دوم: بدون رژیم")
            compose.shows("۲")
            compose.scrollTo("جلسه سوم: خواب و وزن").performClick()
            compose.shows("خواب کافی اشتها را آرام می‌کند.")
            compose.shows("A+")
        }
    }

    @Test
    fun resetClearsTheWatchedMarksOnlyWhenConfirmed() {
        Store(app).watched = setOf("session-1", "session-2")
        launch().use {
            compose.shows("۲ از ۴ جلسه مشاهده شد")
            compose.scrollTo("تأیید می‌کنم").performClick()
            compose.shows(T("reset_cancel")).performClick()
            compose.gone(T("reset_cancel"))
            assertEquals(setOf("session-1", "session-2"), Store(app).watched)
            compose.scrollTo("تأیید می‌کنم").performClick()
            compose.shows(T("reset_yes")).performClick()
            compose.gone("تأیید می‌کنم")
            assertEquals(emptySet<String>(), Store(app).watched)
            compose.scrollTo("۰ از ۴ جلسه مشاهده شد")
        }
    }
}
