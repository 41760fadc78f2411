package com.mellenor.realtimeptt

import androidx.test.core.app.ApplicationProvider
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.feature.messaging.LocationFixSummary
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

    @Before
    fun startBackend() {
        backend = startStandInBackend()
    }

    @After
    fun stopBackend() {
        runBlocking { graph.authRepository.signOut() }
        backend.close()
    }

    private fun signIn(email: String = "alice@example.com", password: String = "alice-pass") =
        runBlocking { graph.authRepository.signIn(email, password) }

    // Auth

    @Test
    fun signInIsRestoredByANewGraphAndSignOutForgetsIt() = runBlocking {
        val session = signIn()
        assertEquals("u-alice", session.actorId)
        assertTrue(session.authenticated && session.hasFeature("voice_call"))

        val restored = AndroidAppGraph(app).authRepository.restore()
        assertEquals(session.sessionId, restored?.sessionId)
        assertEquals("Alice", restored?.displayName)

        graph.authRepository.signOut()
        assertNull(AndroidAppGraph(app).authRepository.restore())
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersCode() {
        val error = runCatching { signIn(password = "wrong") }.exceptionOrNull()
        assertTrue(error is ApiException)
        assertEquals(401, (error as ApiException).httpCode)
        assertEquals("invalid_credentials", error.errorCode)
        assertNull(runBlocking { graph.authRepository.restore() })
    }

    // Contacts

    @Test
    fun contactsAreListedAndAnAliasIsSaved() = runBlocking {
        signIn()
        val contacts = graph.contactRepository.listContacts()
        assertEquals(setOf("u-bob", "u-carol"), contacts.map { it.userId }.toSet())
        assertEquals("Carol (field)", contacts.first { it.userId == "u-carol" }.primaryName)

        val saved = graph.contactRepository.upsertPersonalContact("u-bob", alias = "Bobby", favorite = true, pinned = false)
        assertEquals("Bobby", saved.alias)
        assertEquals("Bobby", graph.contactRepository.listContacts().first { it.userId == "u-bob" }.alias)
    }

    // Messaging

    @Test
    fun aDirectConversationCarriesATextMessage() = runBlocking {
        signIn()
        val messaging = graph.messagingRepository
        val conversation = messaging.createDirectConversation("u-bob")
        assertEquals("u-bob", conversation.directPeer("u-alice")?.userId)

        val sent = messaging.sendTextMessage(conversation.id, "hello bob")
        assertEquals("text", sent.kind)
        assertEquals(listOf("hello bob"), messaging.listMessages(conversation.id).map { it.text })
        assertEquals(sent.id, messaging.listConversations().single { it.id == conversation.id }.lastMessage?.id)
    }

    @Test
    fun aVoiceMessageIsUploadedAndDownloaded() = runBlocking {
        signIn()
        val messaging = graph.messagingRepository
        val conversation = messaging.createDirectConversation("u-bob")
        val bytes = ByteArray(2048) { it.toByte() }
        val file = File(app.cacheDir, "voice.m4a").apply { writeBytes(bytes) }

        val voice = messaging.sendVoiceMessage(conversation.id, file, durationMs = 1500).voice!!
        assertEquals(1500, voice.durationMs)
        assertEquals(bytes.size.toLong(), voice.sizeBytes)
        assertArrayEquals(bytes, messaging.downloadVoiceMessage(voice.downloadUrl))
    }

    @Test
    fun aLocationMessageCarriesTheFixAndLabel() = runBlocking {
        signIn()
        val messaging = graph.messagingRepository
        val conversation = messaging.createDirectConversation("u-bob")
        val fix = LocationFixSummary("gps", 31.23, 121.47, accuracyM = 5.0, capturedAt = "2025-01-01T00:00:00Z")

        val location = messaging.sendLocationMessage(conversation.id, fix, label = "Depot").location!!
        assertEquals(31.23, location.latitude, 0.0)
        assertEquals(121.47, location.longitude, 0.0)
        assertEquals("Depot", location.label)
        assertEquals(location.reportId, messaging.getOwnLatestLocation()?.id)
    }

    // Settings

    @Test
    fun contactNamePreferenceAndDisplayNameAreSaved() = runBlocking {
        signIn()
        val preferences = graph.userPreferencesRepository
        assertEquals(ContactNameDisplayMode.REMARK_FIRST, preferences.getUserPreferences().contactNameDisplayMode)
        preferences.updateContactNameDisplayMode(ContactNameDisplayMode.DISPLAY_NAME_FIRST)
        assertEquals(ContactNameDisplayMode.DISPLAY_NAME_FIRST, preferences.getUserPreferences().contactNameDisplayMode)

        assertEquals("Alice A.", graph.authRepository.updateDisplayName("  Alice A. ").displayName)
        assertEquals("Alice A.", graph.authRepository.restore()?.displayName)
    }

    // Update

    @Test
    fun updateManifestDescribesTheServedPackage() = runBlocking {
        val manifest = graph.appUpdateManager.checkForUpdate()
        assertTrue(manifest.updateAvailable)
        assertEquals(10221, manifest.latestVersionCode)
        val pkg = manifest.packageInfo!!
        assertEquals(File("stubs/backend/update-package.bin").length(), pkg.sizeBytes)
        assertEquals(64, pkg.sha256.length)
    }
}
