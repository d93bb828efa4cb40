package net.galbevio.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.app.Notification
import android.app.NotificationManager
import java.util.TimeZone
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The stub server on the shipped data, one per test run. */
object Stub {
    val server by lazy { StubServer(File("stubs/data")).start() }
}

/** A stub server on a copy of the shipped data, changed by [edit] (the data folder). */
fun stubWith(edit: (File) -> Unit): StubServer {
    val dir = Files.createTempDirectory("stub").toFile()
    File("stubs/data").copyRecursively(dir)
    edit(dir)
    return StubServer(dir).start()
}

val app: Application get() = ApplicationProvider.getApplicationContext()

fun launch(server: StubServer = Stub.server, intent: Intent? = null): ActivityScenario<MainActivity> {
    System.setProperty("tf.api", server.api)
    return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
}

/** Waits until a node with [text] shows (substring match) and gives it. */
fun ComposeTestRule.shows(text: String, timeout: Long = 10_000): SemanticsNodeInteraction {
    waitUntil(timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = true))[0]
}

/** Scrolls the screen's list to [text] once it holds it, then gives it. */
fun ComposeTestRule.scrollTo(text: String): SemanticsNodeInteraction {
    waitUntil(10_000) { runCatching { onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    return shows(text)
}

fun ComposeTestRule.gone(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

/** Waits, running the main looper, until [done] holds: for what the app posts outside Compose. */
fun await(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "not done in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** Waits for the next activity the app starts for a URL (a Custom Tab, a VIEW or DIAL intent), and gives it. */
fun nextOpened(): Intent {
    var intent: Intent? = null
    await {
        intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.data != null }
        intent != null
    }
    return intent!!
}


/** Sets the default time zone so that the local hour now is [hour] (outside or inside the reminders' quiet hours). */
fun localHourNow(hour: Int) {
    val utcHour = ((System.currentTimeMillis() / 3_600_000) % 24).toInt()
    val offset = (hour - utcHour + 36) % 24 - 12
    TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(offset)))
}

fun postedNotifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** The style that the text [text] is laid out in. */
fun ComposeTestRule.styleOf(text: String): TextStyle {
    val layouts = mutableListOf<TextLayoutResult>()
    shows(text)
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
    return layouts[0].layoutInput.style
}
