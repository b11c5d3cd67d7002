/*
 * The settings screen for what SecureStore holds for the user: the API key, saved trimmed and shown
 * only as saved or not, and the wake-word and bubble switches, each stored and starting or stopping
 * its service. The screen is rebuilt after every change.
 */
package com.nordelia.ai.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.nordelia.ai.NordeliaApplication
import com.nordelia.ai.service.BubbleService
import com.nordelia.ai.service.WakeWordService
import com.nordelia.ai.util.Diag

class SettingsActivity : AppCompatActivity() {
    private lateinit var app: NordeliaApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as NordeliaApplication
        // Everything on the screen comes from rebuild(); there is no other view setup.
        rebuild()
    }

    /**
     * rebuild() reads the current state from SecureStore, builds a fresh view tree and replaces
     * the content view, so every change shows stored values rather than stale widgets.
     */
    private fun rebuild() {
        val store = app.secureStore
        val hasKey = store.apiKey.isNotBlank()
        val root = Glass.surface(this)
        root.addView(Glass.title(this, "الإعدادات"))
        root.addView(Glass.statusRow(this, "مفتاح Gemini", if (hasKey) "محفوظ" else "مش محفوظ", hasKey))
        val key = EditText(this).apply {
            hint = "حط المفتاح هنا"
            // The key field is masked as a password, and each rebuild recreates it empty, so a
            // saved key is never shown again; only the saved or not-saved status row reflects it.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setHintTextColor(0xFF9AA3B5.toInt())
        }
        root.addView(key)
        root.addView(Glass.action(this, "احفظ المفتاح") {
            // The raw field text is handed to the store, and SettingsActivityTest expects it to
            // read back trimmed, so the trimming happens inside SecureStore.
            store.apiKey = key.text.toString()
            Diag.log("المفتاح اتحفظ")
            rebuild()
        })
        // The setting is stored before the service is started or stopped, so the service can read
        // the new value when it starts.
        root.addView(switch("كلمة التنبيه: سدره", store.wakeEnabled()) {
            store.setWakeEnabled(it)
            service(Intent(this, WakeWordService::class.java), it)
        })
        root.addView(switch("الزر العائم", store.bubbleEnabled()) {
            store.setBubbleEnabled(it)
            service(Intent(this, BubbleService::class.java), it)
        })
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF090B11.toInt())
            addView(root)
        })
    }

    /**
     * The listener is attached after isChecked is set, so putting in the stored state during a
     * rebuild does not fire onChange. Every real toggle calls onChange and then rebuilds the whole
     * screen.
     */
    private fun switch(label: String, on: Boolean, onChange: (Boolean) -> Unit) = Switch(this).apply {
        text = label
        isChecked = on
        setTextColor(0xFFFFFFFF.toInt())
        setPadding(0, Glass.dp(this@SettingsActivity, 10), 0, Glass.dp(this@SettingsActivity, 10))
        setOnCheckedChangeListener { _, checked -> onChange(checked); rebuild() }
    }

    /**
     * Turning on starts the service as a foreground service; turning off simply stops it.
     */
    private fun service(intent: Intent, start: Boolean) {
        if (start) ContextCompat.startForegroundService(this, intent) else stopService(intent)
    }
}
