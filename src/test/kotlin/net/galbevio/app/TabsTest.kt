/*
 * UI tests of the shop, support and website tabs. Each test taps a tab, checks what it shows and
 * reads the intent a tap sends out through nextOpened. Two tests relaunch against altered stub
 * data to check the empty shop and a config without contact details.
 */
package net.galbevio.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.style.TextDecoration
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: on the host's small default one the terms link lies below the fold.
@Config(qualifiers = "w360dp-h780dp")
class TabsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun shopShowsTheProductsAndOpensOne() {
        launch().use {
            compose.onNodeWithText("فروشگاه").performClick()
            compose.shows("دوره کامل لاغری با ذهن")
            compose.shows("۱٬۴۹۰٬۰۰۰ تومان")
            // The old price is drawn struck through.
            assertEquals(TextDecoration.LineThrough, compose.styleOf("۱٬۹۹۰٬۰۰۰").textDecoration)
            compose.shows("۲۵۰٬۰۰۰ تومان")
            // hasText matches whole strings by default. So this checks that no bare number, like
            // the struck old price above, appears for this product; its price shows only together
            // with the currency word.
            compose.onNode(hasText("۲۵۰٬۰۰۰")).assertDoesNotExist()
            compose.scrollTo("دفترچه تمرین")
            // An item that cannot be bought still shows, with its unavailable label.
            compose.shows("ناموجود")
            compose.onNodeWithText("کتاب صوتی عادت‌ها").performClick()
            // Tapping a product opens its page on the site.
            assertEquals("${Stub.server.base}/site/shop/audiobook/", nextOpened().dataString)
        }
        val empty = stubWith { File(it, "products.json").writeText("{\"items\": []}") }
        // The cached products are cleared so that the next launch shows the empty list from the
        // new data.
        Store(app).productsCache = null
        launch(empty).use {
            compose.onNodeWithText("فروشگاه").performClick()
            compose.shows("محصولی برای نمایش نیست.")
        }
    }

    @Test
    fun supportOpensBaleDialsDigitsAndOpensTheTerms() {
        launch().use {
            compose.onNodeWithText("پشتیبانی").performClick()
            compose.shows("شنبه تا چهارشنبه، ۹ تا ۱۷")
            compose.onNodeWithText("پیام در بله").performClick()
            assertEquals("https://bale.example/galbevio", nextOpened().dataString)
            compose.onNodeWithText("تماس تلفنی").performClick()
            val dial = nextOpened()
            // The number goes to the dialer through ACTION_DIAL, which needs no call permission,
            // as a tel: URI of plain digits.
            assertEquals(Intent.ACTION_DIAL to "tel:+98215550100", dial.action to dial.dataString)
            compose.onNodeWithText("شرایط استفاده").performClick()
            assertEquals("${Stub.server.base}/site/terms/", nextOpened().dataString)
        }
        // A config with only poll_open has no support details. The tab shows a placeholder, and
        // the terms link falls back to a fixed address.
        val bare = stubWith { File(it, "config.json").writeText("{\"poll_open\": 10}") }
        launch(bare).use {
            compose.onNodeWithText("پشتیبانی").performClick()
            compose.shows("راه‌های ارتباطی به‌زودی اضافه می‌شود.")
            compose.onNodeWithText("شرایط استفاده").performClick()
            assertEquals("https://support-site.example/terms-and-conditions/", nextOpened().dataString)
        }
    }

    @Test
    fun websiteTabOpensTheSite() {
        launch().use {
            compose.onNodeWithText("سایت").performClick()
            // SITE is the site address the app defines.
            assertEquals(SITE, nextOpened().dataString)
        }
    }
}
