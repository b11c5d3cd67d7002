/*
 * Runs as a foreground service that listens for a spoken wake word and then captures one spoken
 * command. Control loops between two recognizer phases: listenForWakeWord restarts itself until a
 * result contains the wake phrase, then listenForCommand takes the next utterance and passes it to
 * sendCommand. sendCommand opens or closes the chat screen and then returns to wake-word
 * listening. Only one SpeechRecognizer is kept at a time in recognizer: each phase destroys the
 * previous one before creating its own, and onDestroy releases the last one. The companion running
 * flag mirrors the service lifetime.
 */
package com.nordelia.ai.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.app.NotificationCompat
import com.nordelia.ai.ui.ChatActivity
import com.nordelia.ai.util.Diag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WakeWordService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var recognizer: SpeechRecognizer? = null
    /**
     * True only while the command-phase recognizer is active; listenForCommand sets it and either
     * of that recognizer's callbacks clears it.
     */
    private var capturingCommand = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        Diag.log("كلمة التنبيه بدأت")
        // The channel must exist before startForeground posts a notification on the nordelia_wake
        // channel; creating an existing channel again has no effect.
        createChannel()
        startForeground(
            12,
            NotificationCompat.Builder(this, "nordelia_wake")
                .setContentTitle("سدرة بتسمع")
                .setContentText("قول «سدرة» واتكلم")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .build()
        )
        listenForWakeWord()
    }

    private fun listenForWakeWord() {
        // With no recognition service on the device, this returns without listening and nothing
        // schedules a retry, so the service keeps its notification but hears nothing.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle) {
                    val phrases = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                    // A match in any of the candidate phrases, with ta marbuta read as ha, moves to
                    // the command phase.
                    // Otherwise a fresh recognizer restarts the wake-word phase, which keeps the
                    // listening loop going.
                    if (phrases.any { it.replace('ة', 'ه').contains("سدره") }) listenForCommand() else listenForWakeWord()
                }
                override fun onError(error: Int) {
                    Diag.log("خطأ سماع: $error")
                    // Every error code retries the wake-word phase after a 700 ms delay on the
                    // main looper, whereas a command-phase error restarts immediately. The retry
                    // runs in scope, which onDestroy cancels.
                    scope.launch { delay(700); listenForWakeWord() }
                }
                override fun onReadyForSpeech(params: Bundle?) = Unit
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            })
        }
    }

    private fun listenForCommand() {
        capturingCommand = true
        // The wake-word recognizer is destroyed before the command recognizer is created, so at
        // most one recognizer exists at a time.
        recognizer?.destroy()
        val command = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle) {
                    capturingCommand = false
                    // Only the top candidate is used; a missing list or blank text falls back to
                    // wake-word listening instead of sending a command.
                    val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                    if (text.isNotBlank()) sendCommand(text) else listenForWakeWord()
                }
                override fun onError(error: Int) { capturingCommand = false; listenForWakeWord() }
                override fun onReadyForSpeech(params: Bundle?) = Unit
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() = Unit
                override fun onPartialResults(partialResults: Bundle?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG")
                putExtra(RecognizerIntent.EXTRA_PROMPT, "اتكلمي مع سدره")
            })
        }
        // Stored after startListening so that the next phase or onDestroy can destroy this
        // recognizer.
        recognizer = command
    }

    private fun sendCommand(command: String) {
        Diag.log("سمعت أمر: $command")
        // Normalizes ta marbuta to ha before matching the commands
        val normalized = command.replace('ة', 'ه')
        // Checks run in order. Text containing an open phrase opens an empty chat even if it also
        // contains a close word. A close word alone broadcasts the close request. Any other text,
        // for example a question, opens the chat with the full original command as its draft, not
        // the normalized copy.
        when {
            normalized.contains("افتح الشات") || normalized.contains("افتح مربع الحوار") ||
            normalized.contains("افتح المحادثه") || normalized.contains("افتح المحادثة") -> {
                openChat(null)
            }
            normalized.contains("اقفل") || normalized.contains("اخفي") || normalized.contains("اقفلي") -> {
                closeChat()
            }
            else -> openChat(command)
        }
        // Every branch ends here, so each handled command returns to the wake-word phase.
        listenForWakeWord()
    }

    private fun openChat(draft: String?) {
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses a
        // ChatActivity already on top instead of stacking another one.
        startActivity(Intent(this, ChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP).apply {
            if (!draft.isNullOrBlank()) putExtra("draft", draft)
        })
    }

    private fun closeChat() {
        // setPackage limits delivery of the close broadcast to receivers in this app.
        sendBroadcast(Intent("com.nordelia.ai.CLOSE_CHAT").setPackage(packageName))
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("nordelia_wake", "كلمة التنبيه", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onDestroy() {
        running = false
        recognizer?.destroy()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile so that reads from other threads see the latest value; it is true from onCreate
         * until onDestroy.
         */
        @Volatile var running = false
    }
}
