/*
 * Checks the graph's repositories against the backend: sign-in, session restore, sign-out, the
 * contact-name preference and display-name updates. Each AndroidAppGraph built by nextStart acts
 * as a later start of the app and sees only what the first graph stored. Each one is kept in
 * laterGraphs, so stopBackend stops it with the main graph before closing the backend.
 */
package com.mellenor.realtimeptt

import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend

/** The app's repositories, as AndroidAppGraph builds them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private lateinit var backend: StubBackend
    private val app get() = ApplicationProvider.getApplicationContext<PTTApplication>()
    private val graph get() = app.appGraph
    /** The graphs of the app's next starts. */
    private val laterGraphs = mutableListOf<AndroidAppGraph>()

    @Before
    fun startBackend() {
        backend = startStandInBackend()
    }

    @After
    fun stopBackend() {
        stopApp(graph, *laterGraphs.toTypedArray())
        backend.close()
    }

    private fun signIn() = runBlocking { graph.authRepository.signIn("alice@example.com", "alice-pass") }

    private fun nextStart() = AndroidAppGraph(app).also { laterGraphs += it }

    @Test
    fun signInIsRestoredByANewGraphAndSignOutForgetsIt() = runBlocking {
        val session = signIn()
        assertEquals("u-alice", session.actorId)
        assertTrue(session.authenticated && session.hasFeature("voice_call"))

        // A separate graph restores the session from storage with the same session id and display
        // name.
        val restored = nextStart().authRepository.restore()
        assertEquals(session.sessionId, restored?.sessionId)
        assertEquals("Alice", restored?.displayName)

        graph.authRepository.signOut()
        // After sign-out, a fresh graph finds no session to restore.
        assertNull(nextStart().authRepository.restore())
    }

    @Test
    fun contactNamePreferenceAndDisplayNameAreSaved() = runBlocking {
        signIn()
        val preferences = graph.userPreferencesRepository
        // REMARK_FIRST is the value before any change.
        assertEquals(ContactNameDisplayMode.REMARK_FIRST, preferences.getUserPreferences().contactNameDisplayMode)
        preferences.updateContactNameDisplayMode(ContactNameDisplayMode.DISPLAY_NAME_FIRST)
        assertEquals(ContactNameDisplayMode.DISPLAY_NAME_FIRST, preferences.getUserPreferences().contactNameDisplayMode)

        // Surrounding whitespace is trimmed before the name is saved, and restore returns the
        // saved value.
        assertEquals("Alice A.", graph.authRepository.updateDisplayName("  Alice A. ").displayName)
        assertEquals("Alice A.", graph.authRepository.restore()?.displayName)
    }
}
