package net.galbevio.app

import java.io.File
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun homeShowsTheServersSessions() {
        launch().use {
            compose.shows("مقدمه: لاغری از ذهن شروع می‌شود")
            compose.scrollTo("جلسه اول: گرسنگی واقعی")
        }
    }

    @Test
    fun nextStartShowsTheCachedListWithoutTheServer() {
        launch().use { compose.shows("۰ از ۴ جلسه مشاهده شد") }
        val stopped = StubServer(File("stubs/data")).start().also { it.stop() }
        launch(stopped).use {
            compose.shows("مقدمه: لاغری از ذهن شروع می‌شود")
            compose.scrollTo("جلسه چهارم: حرکت")
        }
    }
}
