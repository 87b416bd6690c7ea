package de.valleza.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here (README): MainActivity, built from the app's manifest under Robolectric as the
 * Android host, with the team and update stand-ins from stubs/ on loopback and the settings pointing
 * at them. Writes a PNG of the first screen (target/start/screen.png), prints the text on screen and
 * ends. Not a test: `mvn test` leaves it out; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val team = TeamServerStub().start()
        val updates = UpdateServerStub(ByteArray(0), 1, "1.0").start()
        System.setProperty("valleza.teamUrl", team.url)
        System.setProperty("valleza.managerUrl", team.managerUrl)
        System.setProperty("valleza.updateOrigin", updates.url)
        // The finally stops both servers even when the wait for the home screen times out.
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // The store loads on an IO thread: the home shows its scripts once it is ready.
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Skripte", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // The path is relative to the working directory; mkdirs makes sure the folder
                // exists before the PNG is written.
                val png = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
                // captureToImage yields real pixels only because the class runs in native graphics
                // mode.
                png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen: ${png.absolutePath}")
                println("On screen:")
                // Depth-first over the unmerged tree: a node's own text comes before its
                // children's, in screen tree order.
                fun texts(node: SemanticsNode): List<String> =
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            }
        } finally { team.stop(); updates.stop() }
    }
}
