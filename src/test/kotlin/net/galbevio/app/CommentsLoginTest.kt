package net.galbevio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainLooperToast::class])
class CommentsLoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun field(label: String) = compose.onNode(hasText(label, substring = true) and hasSetTextAction())

    private fun openComments() {
        compose.scrollTo("جلسه اول: گرسنگی واقعی").performClick()
        compose.scrollTo("خواندن نوشته\u200cهای دیگران").performClick()
    }

    @Test
    fun loginKeepsTheTokenAndOpensTheCommentLink() {
        val server = Stub.server
        launch().use {
            openComments()
            compose.shows("عضویت با شماره موبایل")
            field("شماره موبایل").performTextInput("09121112233")
            field("phase").performTextInput("p7")
            field("code (از QR)").performTextInput("q7")
            compose.onNodeWithText("دریافت کد").performClick()
            await { server.log.any { it.startsWith("login code for 09121112233:") } }
            val code = server.log.last { it.startsWith("login code for 09121112233:") }.substringAfterLast(' ')
            compose.shows("کد ارسال‌شده")
            field("کد ارسال‌شده").performTextInput("1")
            compose.onNodeWithText("تأیید و ادامه").performClick()
            await { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("کد واردشده درست نیست.", ShadowToast.getTextOfLatestToast())
            field("کد ارسال‌شده").performTextReplacement(code)
            compose.onNodeWithText("تأیید و ادامه").performClick()
            await { Store(app).token != null }
            assertEquals("verified 09121112233 (p7 q7)", server.log.last { it.startsWith("verified") })
            val url = "${server.base}/site/session-1/#comments?login=${Store(app).token}"
            assertEquals(url, nextOpened().dataString)
            // With the token kept, the button opens the link straight away.
            compose.scrollTo("خواندن نوشته\u200cهای دیگران").performClick()
            assertEquals(url, nextOpened().dataString)
        }
    }

    @Test
    fun aRefusedTokenIsDroppedForTheLoginScreen() {
        Store(app).token = "expired"
        launch().use {
            openComments()
            compose.shows("عضویت با شماره موبایل")
            assertNull(Store(app).token)
            compose.onNodeWithText("انصراف و بازگشت").performClick()
            compose.shows("A+")
            compose.shows("جلسه اول: گرسنگی واقعی")
        }
    }
}
