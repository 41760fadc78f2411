package com.mellenor.realtimeptt

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareIntentExtrasTest {
    @Test
    fun keyCodeExtraIsReadFromTheFirstNamePresent() {
        val intent = Intent("any.key").putExtra("keycode", " 24 ").putExtra("code", 99)
        assertEquals(24, intent.firstIntExtra(linkedSetOf("keycode", "code")))
        assertEquals(3, Intent("k").putExtra("code", 3.9).firstIntExtra(setOf("code")))
        assertNull(Intent("k").putExtra("code", "x").firstIntExtra(linkedSetOf("code", "other")))
        assertEquals("{code=99, keycode= 24 }", intent.extraSummary())
    }
}
