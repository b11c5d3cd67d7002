/*
 * What the Robolectric tests share: the texts a view shows, running the main looper until a
 * condition holds (Room and HTTP work on their own threads), confirming (or declining) the latest
 * Consent dialog, a speech recognition service for SpeechRecognizer to find, and the Gemini
 * stand-in on loopback with a key saved, GeminiClient pointed at it.
 */
package com.nordelia.ai.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.RecognitionService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.nordelia.ai.NordeliaApplication
import gemini.GeminiStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun until(check: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(50)
    }
    throw AssertionError("condition not met")
}

fun confirmConsent(button: Int = DialogInterface.BUTTON_POSITIVE) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun installRecognizer() = shadowOf(app().packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
    ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "recognizer"; name = "Recognizer" } })

fun app() = RuntimeEnvironment.getApplication() as NordeliaApplication

fun standInWithKey(): GeminiStandIn {
    val standIn = GeminiStandIn("test-key").start()
    System.setProperty("nordelia.gemini.endpoint", standIn.endpoint)
    app().secureStore.apiKey = "test-key"
    return standIn
}
