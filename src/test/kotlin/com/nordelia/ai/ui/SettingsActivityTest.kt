/*
 * Robolectric tests for the settings screen. Saving a padded key must store it trimmed, update the
 * status row, and be reported as present by MainActivity. Toggling the wake-word switch must store
 * each value and start or stop WakeWordService.
 */
package com.nordelia.ai.ui

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.nordelia.ai.data.SecureStore
import com.nordelia.ai.service.WakeWordService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The surface is the first child of the ScrollView in the content view; its direct children
     * are the status rows, the key field, the buttons and the switches.
     */
    private fun views(activity: SettingsActivity): List<android.view.View> {
        val surface = (activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        return (0 until surface.childCount).map { surface.getChildAt(it) }
    }

    @Test
    fun savedKeyIsTrimmedAndMainActivitySaysYes() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        views(activity).filterIsInstance<EditText>().single().setText("  my-key  ")
        views(activity).filterIsInstance<Button>().first { it.text == "احفظ المفتاح" }.performClick()
        assertEquals("my-key", SecureStore(app()).apiKey)
        assertTrue("مفتاح Gemini: محفوظ" in texts(activity.findViewById(android.R.id.content)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("مفتاح الذكاء الاصطناعي: نعم" in texts(main.findViewById(android.R.id.content)))
    }

    @Test
    fun wakeSwitchPersistsAndStartsAndStopsTheService() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // wake() finds the switch again on each call, because every toggle rebuilds the screen and
        // replaces the old switch.
        fun wake() = views(activity).filterIsInstance<Switch>().first { it.text.startsWith("كلمة التنبيه") }
        wake().isChecked = true
        assertTrue(SecureStore(app()).wakeEnabled())
        assertEquals(WakeWordService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
        // The off toggle goes to the rebuilt switch, so it must show as on after the first change.
        wake().isChecked = false
        assertFalse(SecureStore(app()).wakeEnabled())
        assertEquals(WakeWordService::class.java.name, shadowOf(app()).nextStoppedService.component?.className)
    }
}
