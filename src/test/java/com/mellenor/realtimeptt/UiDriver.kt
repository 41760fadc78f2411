package com.mellenor.realtimeptt

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.StubBackend
import java.time.Duration

/**
 * Drives the app's screens in tests: the stand-in backend started and set as the app's server,
 * MainActivity launched, the main looper run in about real time, and the Compose semantics tree
 * walked to read texts, click, type and hold (Compose's ui-test isn't served here).
 */
internal class UiDriver : AutoCloseable {
    val backend: StubBackend = startStandInBackend()
    lateinit var controller: ActivityController<MainActivity>
    private val root: View get() = controller.get().window.decorView

    fun launch(): UiDriver {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(1500)
        return this
    }

    fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(16))
            layout(root)
            Thread.sleep(16)
        }
    }

    fun texts(): List<String> = screenTexts(root)

    /** Runs the looper until [text] shows, or fails after [timeoutMs]. */
    fun await(text: String, timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (texts().any { text in it }) return
            idle(100)
        }
        throw AssertionError("\"$text\" not shown in ${texts()}")
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach { walk(it) }
        }
        fun walkView(v: View) {
            if (v is RootForTest) walk(v.semanticsOwner.rootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walkView(v.getChildAt(i))
        }
        walkView(root)
        return out
    }

    private fun SemanticsNode.shows(text: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.any { it == text } == true

    fun click(text: String) {
        val node = nodes().firstOrNull { it.shows(text) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: throw AssertionError("no clickable \"$text\" in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }

    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { it.shows(label) && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: throw AssertionError("no field \"$label\" in ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle(200)
    }

    /** Touches [text] down, runs [whileHeld] with the finger on it, then lifts. */
    fun hold(text: String, whileHeld: () -> Unit) {
        val node = nodes().firstOrNull { it.shows(text) } ?: throw AssertionError("no \"$text\" in ${texts()}")
        val center = node.boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
        idle(300)
        whileHeld()
        val up = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, center.x, center.y, 0))
        idle(300)
    }

    /** Signs in from the login screen with the labels of the default (English) texts. */
    fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        click("Continue")
    }

    override fun close() {
        val app = ApplicationProvider.getApplicationContext<PTTApplication>()
        val viewModel = runCatching { ViewModelProvider(controller.get(), PTTAppViewModel.factory(app.appGraph))[PTTAppViewModel::class.java] }
        runCatching { controller.pause().stop().destroy() }
        // Runs what the app left queued: Compose's main dispatcher lives for the whole JVM, and work dropped
        // when the looper is reset would hold it for the next test.
        runCatching { idle(500) }
        stopApp(*listOfNotNull(app.appGraph, viewModel.getOrNull()).toTypedArray())
        backend.close()
    }

    /** Measures and lays out the Compose roots, as a frame would: nothing draws here, and Compose lays out when it draws. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout(v: View) {
        if (v is RootForTest && v.isAttachedToWindow) v.measureAndLayoutForTest()
        if (v is ViewGroup) for (i in 0 until v.childCount) layout(v.getChildAt(i))
    }

    /** Runs the looper until [condition] holds, or fails after [timeoutMs]. */
    fun awaitThat(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not seen: $what; shown: ${texts()}")
            idle(200)
        }
    }

    /** Flips the switch on the row of [label] (a switch carries no text of its own). */
    fun toggle(label: String) {
        val switches = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        val switch = nodes().filter { it.shows(label) }.firstNotNullOfOrNull { row ->
            switches.firstOrNull { row.boundsInWindow.center.y in it.boundsInWindow.top..it.boundsInWindow.bottom }
        } ?: throw AssertionError("no switch by \"$label\" in ${texts()}")
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }
}
