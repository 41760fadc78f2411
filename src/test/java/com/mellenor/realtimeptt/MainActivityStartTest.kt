package com.mellenor.realtimeptt

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1: the launcher activity opens through the app's graph and view model and shows the login screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityStartTest {
    @Test
    fun launcherActivityShowsTheLoginScreen() {
        UiDriver().use { ui ->
            ui.launch()
            ui.await("Sign in")
            ui.await("Continue")
        }
    }
}
