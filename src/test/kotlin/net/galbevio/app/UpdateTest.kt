/*
 * UI tests of the in-app update. Each test relaunches with a config that gains an update entry,
 * then checks the banner, the download, the request for install permission, the install intent,
 * and what happens when the file is missing or the version is older. The downloaded file is kept
 * under its version name, so a later launch with the same data finds it ready and installs at
 * once. The last test checks Updater.newer on version strings alone.
 */
package net.galbevio.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainLooperToast::class])
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Inserts the update object as the first key of config.json. The stub replaces {base} in its
     * url with its own address when it serves the file.
     */
    private fun withUpdate(update: String): StubServer = stubWith { dir ->
        File(dir, "config.json").run { writeText(readText().replaceFirst("{", "{\"update\": $update, ")) }
    }

    @Test
    fun aNewerUpdateDownloadsAndInstalls() {
        // The tests need 1.2.0 to be newer than the installed version and 1.0.0 not to be.
        val server = withUpdate("{\"name\": \"1.2.0\", \"url\": \"{base}/files/update.apk\", \"notes\": \"ویدیوها سریع‌تر باز می‌شوند.\"}")
        launch(server).use {
            compose.shows("نسخه‌ی جدید رسید (۱.۲.۰)")
            compose.shows("ویدیوها سریع‌تر باز می‌شوند.")
            compose.onNodeWithText("بعداً").performClick()
            // Later hides the banner for this launch only; the next launch with the same data
            // offers the update again.
            compose.gone("نسخه‌ی جدید رسید")
        }
        launch(server).use {
            compose.onNodeWithText("به‌روزرسانی").performClick()
            compose.shows("در حال دانلود")
            // Not yet allowed to install: the setting opens and the hint shows.
            compose.shows("«اجازه از این منبع»")
            // Without install permission, the first intent opened is the unknown-sources setting,
            // not the install.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextOpened().action)
            // The stub's update file is 384 KB, and all of it is kept.
            assertEquals(384 * 1024L, Updater.file(app, "1.2.0").length())
            // Granting the permission in the shadow package manager lets the install button go
            // ahead.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("نصب").performClick()
            val install = nextOpened()
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
            // The APK is handed out through a content URI under the app's own authority, not as a
            // file path.
            assertEquals("content://net.galbevio.app.files/updates/update-1.2.0.apk", install.dataString)
        }
        // Downloaded already: the next start installs it.
        launch(server).use { assertEquals("application/vnd.android.package-archive", nextOpened().type) }
    }

    @Test
    fun aForcedUpdateStaysAFailedDownloadToastsAndAnOlderOneShowsNothing() {
        launch(withUpdate("{\"name\": \"2.0\", \"url\": \"{base}/files/missing.apk\", \"force\": true}")).use {
            compose.shows("برای ادامه‌ی استفاده از اپ، به‌روزرسانی لازم است.")
            // A forced update offers no Later button.
            compose.onNodeWithText("بعداً").assertDoesNotExist()
            // pressBackUnconditionally does not fail if Back would leave the app, so the banner
            // must still be there afterwards.
            Espresso.pressBackUnconditionally()
            compose.shows("نسخه‌ی جدید رسید (۲.۰)").assertExists()
            compose.onNodeWithText("به‌روزرسانی").performClick()
            await { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("دانلود انجام نشد. اتصال اینترنت را بررسی کنید.", ShadowToast.getTextOfLatestToast())
            // A failed download leaves no file behind.
            assertFalse(Updater.file(app, "2.0").exists())
        }
        launch(withUpdate("{\"name\": \"1.0.0\", \"url\": \"{base}/files/update.apk\"}")).use {
            compose.shows("۰ از ۴ جلسه مشاهده شد")
            // 1.0.0 is not newer, so the list shows and no update button appears.
            compose.onNodeWithText("به‌روزرسانی").assertDoesNotExist()
        }
    }

    @Test
    fun newerComparesVersionNamesPartByPart() {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(Updater.newer("1.10", "1.9"))
        assertTrue(Updater.newer("1.2.1", "1.2"))
        assertTrue(Updater.newer("2", "1.9.9"))
        // A missing part counts as zero, so 1.2.0 equals 1.2 and is not newer.
        assertFalse(Updater.newer("1.2.0", "1.2"))
        assertFalse(Updater.newer("1.0", "1.0.1"))
        assertFalse(Updater.newer("0.9", "1.0.0"))
    }
}
