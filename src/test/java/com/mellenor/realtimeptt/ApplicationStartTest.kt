package com.mellenor.realtimeptt

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {
    @Test
    fun applicationLoadsThePackagedCatalogueAndResolvesTheTerminalProfile() {
        val app = ApplicationProvider.getApplicationContext<PTTApplication>()
        // PTTApplication.onCreate has run: the registry holds the catalogue from res/raw.
        val catalogueProfile = TerminalCompatibilityRegistry.resolve("standard")
        assertEquals("standard_android", catalogueProfile?.id)
        assertEquals(catalogueProfile, app.appGraph.terminalProductProfile)
    }
}
