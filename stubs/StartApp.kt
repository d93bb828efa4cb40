// The start command's host: starts the stub server (StubServer) and launches MainActivity under
// Robolectric, which stands in for the device here, with the app's tf.api setting pointed at it;
// then prints what the first screen shows and saves a screenshot of it to target/screenshot.png.
// Run by `mvn -q test -Dtest=StartApp` (see README); -Dstub.data=DIR serves another data folder.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import net.galbevio.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        val server = StubServer(File(System.getProperty("stub.data", "stubs/data"))).start()
        System.setProperty("tf.api", server.api)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Until the sessions from the server show (or ten seconds pass), then a little longer for the images.
            runCatching { compose.waitUntil(10_000) { compose.onAllNodes(hasText("جلسه مشاهده شد", substring = true)).fetchSemanticsNodes().isNotEmpty() } }
            val until = System.currentTimeMillis() + 2000
            while (System.currentTimeMillis() < until) { compose.waitForIdle(); Thread.sleep(100) }
            println("== The first screen shows ==")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }.forEach { println("  $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== Screenshot: target/screenshot.png ==")
        }
        server.stop()
    }
}
