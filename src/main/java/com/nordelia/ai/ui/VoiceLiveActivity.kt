/*
 * Runs a hands-free voice conversation in which speech is recognized in Egyptian Arabic and each
 * final transcript is shown to the user for consent. Once approved, the transcript is stored,
 * passed to memory and sent to the assistant backend, and the reply is spoken aloud. Once the
 * spoken reply or failure notice ends, or the user declines, recognition restarts, so the session
 * loops through listening, asking and speaking. The recognizer and the text-to-speech engine are
 * created here and released in onDestroy.
 */
package com.nordelia.ai.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.nordelia.ai.NordeliaApplication
import com.nordelia.ai.data.ChatMessage
import com.nordelia.ai.util.Consent
import com.nordelia.ai.util.Diag
import java.util.Locale
import kotlinx.coroutines.launch

class VoiceLiveActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * Nullable because recognition may be unavailable, and each restart destroys the previous
     * instance before replacing it.
     */
    private var recognizer: SpeechRecognizer? = null
    private lateinit var tts: TextToSpeech
    private lateinit var app: NordeliaApplication
    private var latestPartial = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(Color.rgb(10, 14, 25))
        app = application as NordeliaApplication
        Diag.log("وضع الصوت المباشر اتفتح")
        // The language is set only later, in onInit, when the engine reports success.
        tts = TextToSpeech(this, this)
        // Listening restarts only once a reply has been spoken, so the microphone does not hear it.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}
            override fun onDone(utteranceId: String?) { lifecycleScope.launch { startListening() } }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { lifecycleScope.launch { startListening() } }
        })

        // Listening starts at once only if microphone permission is already granted; otherwise
        // permission is requested with request code 81.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startListening()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 81)
        }
    }

    private fun startListening() {
        // Returns without creating a recognizer when the device has no recognition service.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return
        recognizer?.destroy()
        val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            // Stops any playback still running as soon as the user starts talking.
            override fun onBeginningOfSpeech() { tts.stop() }
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle) {
                // Keeps only the top hypothesis, or an empty string when the bundle has none.
                latestPartial = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            }
            override fun onResults(results: Bundle) {
                val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                // Blank transcripts are dropped, so they trigger no consent prompt and no request.
                if (text.isNotBlank()) askConsent(text)
            }
            // Restart recognition after any error to keep the live session going
            override fun onError(error: Int) { startListening() }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // With a single result requested, firstOrNull in the callbacks picks the only
            // hypothesis.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        speechRecognizer.startListening(intent)
        // Stored so that onDestroy and the next restart can destroy this instance.
        recognizer = speechRecognizer
    }

    private fun askConsent(text: String) {
        // All storage and network work runs inside the consent callback, so nothing is saved or
        // sent unless the user approves the prompt showing the transcript.
        Consent.require(this, "إرسال الطلب الصوتي", "إرسال الكلام إلى مزود الذكاء الاصطناعي:\n\"$text\"", onDecline = { startListening() }) {
            lifecycleScope.launch {
                // The user message is saved before the request, so it stays in history even when
                // no reply comes back.
                app.database.chatDao().insert(ChatMessage(role = "user", text = text))
                app.memory.learnFrom(text)
                // learnFrom runs before context() is read, so anything learned from this text is
                // available to the request.
                val result = app.gemini.reply(text, app.memory.context())
                val spoken = if (result.isSuccess) {
                    val reply = result.getOrThrow()
                    app.database.chatDao().insert(ChatMessage(role = "assistant", text = reply))
                    // QUEUE_FLUSH discards any speech still queued, so only this reply is heard.
                    tts.speak(reply, TextToSpeech.QUEUE_FLUSH, null, "nordelia-live-response")
                } else {
                    tts.speak("مفيش رد", TextToSpeech.QUEUE_FLUSH, null, "nordelia-live-error")
                }
                // After both outcomes the utterance listener restarts listening once speech ends;
                // an engine that refuses the text never calls it, so listening restarts here.
                // lifecycleScope cancels the coroutine when the activity is destroyed.
                if (spoken == TextToSpeech.ERROR) startListening()
            }
        }
    }

    @Deprecated("Android permission result compatibility")
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A microphone grant for the request made in onCreate starts the listening it skipped.
        if (requestCode == 81 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startListening()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts.language = Locale("ar", "EG")
    }

    /**
     * Releases the recognizer and the speech engine before the superclass teardown.
     */
    override fun onDestroy() {
        recognizer?.destroy()
        tts.shutdown()
        super.onDestroy()
    }
}
