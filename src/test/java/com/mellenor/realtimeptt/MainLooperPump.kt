package com.mellenor.realtimeptt

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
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
