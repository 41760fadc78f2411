package com.mellenor.realtimeptt

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import okhttp3.WebSocket
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

/**
 * Runs [block] off the main thread while the main looper keeps running. The app's DataStore runs an
 * edit's transform in the context of whoever asked for it, so an edit the app made on the main
 * dispatcher waits for the main looper: a test that blocked the main thread would wait forever.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal fun <T> pumpingMainLooper(block: suspend () -> T): T {
    val work = GlobalScope.async(Dispatchers.IO) { block() }
    val deadline = System.currentTimeMillis() + 15_000
    while (!work.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "still waiting after 15 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return work.getCompleted()
}

/**
 * Lets this test's context make the app's DataStore anew: the `preferencesDataStore` delegate keeps the first
 * one for the whole JVM, with the first test's files and any edit that test left waiting on its main looper.
 */
internal fun freshSessionDataStore() {
    val delegate = Class.forName("com.mellenor.realtimeptt.AppGraphKt").getDeclaredField("sessionDataStore\$delegate")
        .apply { isAccessible = true }.get(null)
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
}

/** The stand-in backend started and set as the app's server, for a test whose DataStore is made anew. */
internal fun startStandInBackend(): StubBackend {
    freshSessionDataStore()
    return StubBackend.start().also {
        System.setProperty("realtimeptt.apiBaseUrl", it.baseUrl)
        System.setProperty("realtimeptt.websocketUrl", it.websocketUrl)
    }
}

/** Runs the main looper until what [read] returns meets [condition], or fails after 15 s. */
internal fun <T> await(what: String, read: () -> T, condition: (T) -> Boolean): T {
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val value = read()
        if (condition(value)) return value
        Thread.sleep(20)
    }
    throw AssertionError("$what not reached: ${read()}")
}

/** The view model's state once it meets [condition]. */
internal fun PTTAppViewModel.await(what: String, condition: (AppUiState) -> Boolean): AppUiState =
    await(what, { uiState.value }, condition)

/** The view models made by [newViewModel], whose work [stopApp] ends. */
private val viewModels = mutableListOf<PTTAppViewModel>()

/** The app's view model on its graph, made as MainActivity makes it. */
internal fun PTTApplication.newViewModel(): PTTAppViewModel =
    PTTAppViewModel.factory(appGraph).create(PTTAppViewModel::class.java).also { viewModels += it }

/**
 * Stops what a test started in the app before the next test begins, as the end of the app's process would:
 * every coroutine scope of [parts] (the app's graph unless named), of the view models made by [newViewModel]
 * and of the app's objects they hold is cancelled and awaited, then their sockets are closed. Left running, a
 * reconnect or an expired session's clean-up of this test opens the next test's DataStore on this test's files.
 */
internal fun stopApp(vararg parts: Any = arrayOf(ApplicationProvider.getApplicationContext<PTTApplication>().appGraph)) {
    val scopes = mutableListOf<CoroutineScope>()
    val sockets = mutableListOf<Pair<Any, Field>>()
    val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    fun collect(part: Any) {
        if (!seen.add(part)) return
        if (part is PTTAppViewModel) scopes += part.viewModelScope
        for (type in generateSequence<Class<*>>(part.javaClass) { it.superclass }.takeWhile { it.name.startsWith("com.mellenor.") }) {
            for (field in type.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
                field.isAccessible = true
                if (WebSocket::class.java.isAssignableFrom(field.type)) sockets += part to field
                when (val value = field.get(part)) {
                    is CoroutineScope -> scopes += value
                    null -> Unit
                    else -> if (value.javaClass.name.startsWith("com.mellenor.")) collect(value)
                }
            }
        }
    }
    (parts.toList() + viewModels).forEach(::collect)
    viewModels.clear()
    pumpingMainLooper { scopes.forEach { it.coroutineContext[Job]?.cancelAndJoin() } }
    sockets.forEach { (part, field) -> (field.get(part) as WebSocket?)?.cancel() }
}

/** Grants the location permissions and gives the GPS provider one fresh fix at [latitude], [longitude]. */
internal fun simulateGpsFix(latitude: Double, longitude: Double) {
    val app = ApplicationProvider.getApplicationContext<PTTApplication>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val locations = app.getSystemService(LocationManager::class.java)!!
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(locations).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 5f
            it.time = System.currentTimeMillis()
        },
    )
}
