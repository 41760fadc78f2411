package com.mellenor.realtimeptt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Not a test: the start command (see README). It starts the stand-in backend, points the app at it,
 * launches MainActivity, keeps the main looper running in about real time for `run.seconds`
 * (default 10), prints the screen's texts each second and writes the screen to target/run/screen.png.
 *
 *   mvn -o test -Dtest=RunApp -Drun.seconds=10
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    @Test
    fun run() {
        startStandInBackend().use { backend ->
            println("[run] stand-in backend at ${backend.baseUrl}")
            val seconds = System.getProperty("run.seconds", "10").toLong()
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val looper = shadowOf(Looper.getMainLooper())
            val outDir = File("target/run").apply { mkdirs() }
            val start = System.currentTimeMillis()
            var nextShot = 0L
            while (System.currentTimeMillis() - start < seconds * 1000) {
                looper.idleFor(Duration.ofMillis(16))
                Thread.sleep(16)
                val elapsed = System.currentTimeMillis() - start
                if (elapsed >= nextShot) {
                    val root = controller.get().window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File(outDir, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("[run] t=${elapsed}ms texts=${screenTexts(root)}")
                    nextShot += 1000
                }
            }
            controller.pause().stop().destroy()
        }
    }
}

/** The texts of all Compose semantics nodes under [view]. */
internal fun screenTexts(view: View): List<String> {
    val texts = mutableListOf<String>()
    fun walkNode(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.children.forEach { walkNode(it) }
    }
    fun walkView(v: View) {
        if (v is RootForTest) walkNode(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) walkView(v.getChildAt(i))
    }
    walkView(view)
    return texts
}
