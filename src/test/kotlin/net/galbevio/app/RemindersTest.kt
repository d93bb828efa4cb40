/*
 * Tests for the reminder rules. Each test sets the stored install, progress and reminder times in
 * Store relative to the current clock. It then runs RemindWorker directly or calls Reminders.fire,
 * and reads which notification, if any, was posted. Two tests launch the app first, so that the
 * config is fetched and the work is queued or a session is opened before the reminder runs.
 */
package net.galbevio.app

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * An empty rule starts no activity; each test launches its own through launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * One hour in milliseconds, used to set stored times back from now.
     */
    private val hour = 3_600_000L
    /**
     * A getter, so each offset is taken from the moment it is written rather than from the test's
     * start.
     */
    private val now get() = System.currentTimeMillis()

    @Before
    fun allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        localHourNow(13)
    }

    /**
     * The work queued under the unique name remind, read synchronously through get().
     */
    private fun remindWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("remind").get()

    /**
     * Runs the worker on the test thread instead of through WorkManager. It then returns the text
     * of the last posted notification, or null when nothing was posted.
     */
    private fun runReminder(): String? {
        runBlocking { TestListenableWorkerBuilder<RemindWorker>(app).build().doWork() }
        return postedNotifications().lastOrNull()?.let { shadowOf(it).contentText.toString() }
    }

    @Test
    fun theStartMessageComesWhenDueAndOffCancelsTheWork() {
        launch().use {
            await { Store(app).configCache != null }
            // With reminders on in the stub config, launching must leave a job tagged with the
            // worker's class name in ENQUEUED state.
            await { remindWork().any { it.state == WorkInfo.State.ENQUEUED && RemindWorker::class.java.name in it.tags } }
        }
        // Set back 13 hours so that the start message is due at 13:00.
        Store(app).installAt = now - 13 * hour
        assertEquals("وقتشه جلسه‌ی اول رو ببینی.", runReminder())
        // This flag is what keeps the start message from being sent a second time.
        assertTrue(Store(app).startSent)
        // A data folder whose config has on set to false. Launching with it must cancel the queued
        // remind work rather than leave it waiting.
        val off = stubWith { File(it, "config.json").run { writeText(readText().replace("\"on\": true", "\"on\": false")) } }
        launch(off).use { await { remindWork().all { it.state == WorkInfo.State.CANCELLED } } }
    }

    @Test
    fun theSessionReminderNamesTheNextSessionAndItsTapOpensIt() {
        launch().use {
            // Opening session 1 records it in Store.opened, which makes session 2 the next one the
            // reminder names.
            compose.scrollTo("جلسه اول: گرسنگی واقعی").performClick()
            compose.shows("A+")
            await { "1" in Store(app).opened }
        }
        // Progress a day ago and no reminder sent yet gives the first wording.
        Store(app).apply { lastProgressAt = now - 25 * hour; lastRemindAt = 0 }
        assertEquals("جلسه‌ی ۲ آماده است.", runReminder())
        // Once a reminder went out over a day ago, the next one uses the second wording.
        Store(app).lastRemindAt = now - 25 * hour
        assertEquals("امروز جلسه‌ی ۲ را ببین.", runReminder())
        // The notification's tap intent carries the session number as an int extra.
        val tap = shadowOf(postedNotifications().last().contentIntent).savedIntent
        assertEquals(2, tap.getIntExtra("session", -1))
        // Launching with that intent opens session 2 directly, not the list.
        launch(intent = tap).use {
            compose.shows("جلسه دوم: بدون رژیم")
            compose.shows("A+")
        }
    }

    @Test
    fun noReminderWhileQuietSpacedWeeklyDoneOrAlreadySent() {
        val s = Store(app)
        // The start message goes once.
        s.installAt = now - 13 * hour; s.startSent = true
        Reminders.fire(app)
        // Due at 23:00, it waits for 09:00.
        localHourNow(23)
        s.installAt = now - 12 * hour; s.startSent = false
        Reminders.fire(app)
        localHourNow(13)
        // After max reminders without progress, they come weekly.
        s.opened = setOf("1"); s.lastProgressAt = now - 30 * 24 * hour
        // The last reminder went out only 25 hours ago, which is too soon for weekly spacing.
        s.remindCount = 7; s.lastRemindAt = now - 25 * hour
        Reminders.fire(app)
        // All twelve sessions opened: nothing more to remind.
        s.remindCount = 0; s.opened = (1..12).map { it.toString() }.toSet()
        Reminders.fire(app)
        // None of the four calls above posted anything.
        assertEquals(emptyList<Any>(), postedNotifications())
        s.opened = setOf("1")
        // Control case: only session 1 opened and the count reset, with everything else as above,
        // posts exactly one reminder. This shows that the silences above come from the rules and
        // not from the setup.
        Reminders.fire(app)
        assertEquals(1, postedNotifications().size)
    }
}
