/*
 * Robolectric tests for the chat and live voice screens. They find views by walking the content
 * tree, confirm or decline the Consent dialog, and wait on the main looper while Room and HTTP
 * work run elsewhere. They cover sending with a reply from GeminiStandIn, the draft extra and the
 * close broadcast, notifications shown through NotificationReplyListener, and the live voice
 * screen speaking the stored reply and then listening again.
 */
package com.nordelia.ai.ui

import android.Manifest
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.SpeechRecognizer
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.nordelia.ai.service.NotificationReplyListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private fun content(activity: ChatActivity) = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
    /**
     * The content view's first child is the ScrollView, whose first child is the surface that
     * holds the box and the buttons.
     */
    private fun surface(activity: ChatActivity) = (content(activity).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as LinearLayout
    /**
     * single() fails if the screen ever has more than one EditText.
     */
    private fun input(activity: ChatActivity) = (0 until surface(activity).childCount).map { surface(activity).getChildAt(it) }.filterIsInstance<EditText>().single()

    @Test
    fun sendingStoresTheMessageAndTheReplyAndShowsThem() {
        val standIn = standInWithKey()
        try {
            val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
            input(activity).setText("عامل إيه النهارده؟")
            (0 until surface(activity).childCount).map { surface(activity).getChildAt(it) }.filterIsInstance<Button>().single().performClick()
            confirmConsent()
            // Waits until the assistant row built from GeminiStandIn's answer is displayed; the
            // user row is written before it, so it must be there too.
            until { "سدرة: سمعتك بتقول: «عامل إيه النهارده؟»" in texts(content(activity)) }
            assertTrue("إنت: عامل إيه النهارده؟" in texts(content(activity)))
            assertEquals("", input(activity).text.toString())
        } finally { standIn.stop() }
    }

    @Test
    fun draftFillsTheInputAndCloseBroadcastFinishes() {
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("draft", "الجو عامل إيه")).setup()
        assertEquals("الجو عامل إيه", input(controller.get()).text.toString())
        // A new intent with a draft replaces what the box held.
        controller.newIntent(Intent().putExtra("draft", "افتكرلي الميعاد"))
        assertEquals("افتكرلي الميعاد", input(controller.get()).text.toString())
        // setPackage keeps the broadcast inside the app, which is what the unexported receiver
        // needs in order to receive it.
        app().sendBroadcast(Intent("com.nordelia.ai.CLOSE_CHAT").setPackage(app().packageName))
        until { controller.get().isFinishing }
    }

    @Test
    fun postedNotificationShowsInTheChat() {
        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        // Each post sets up a new listener service and passes it one notification with the given
        // title and text.
        fun post(title: String, text: String) = Robolectric.setupService(NotificationReplyListener::class.java).onNotificationPosted(
            StatusBarNotification(app().packageName, app().packageName, 1, null, Process.myUid(), 0, 0,
                Notification().apply { extras = Bundle().apply { putString(Notification.EXTRA_TITLE, title); putString(Notification.EXTRA_TEXT, text) } },
                Process.myUserHandle(), 0L))
        // A blank title with empty text must add no note, which the count of one below checks.
        post(" ", "")
        post("أحمد", "وصلت")
        until { "إشعار: أحمد: وصلت" in texts(content(activity)) }
        assertEquals(1, texts(content(activity)).count { it.startsWith("إشعار:") })
    }

    @Test
    fun voiceLiveSpeaksTheStoredReplyAndListensAgain() {
        installRecognizer()
        val standIn = standInWithKey()
        try {
            val activity = Robolectric.buildActivity(VoiceLiveActivity::class.java).setup().get()
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // The permission is granted first and then reported through the result callback, so
            // the activity starts listening.
            activity.onRequestPermissionsResult(81, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
            fun hear(text: String) = ShadowSpeechRecognizer.getLatestSpeechRecognizer().also {
                shadowOf(it).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            }
            // Declining consent must still lead to a fresh recognizer, so the next phrase is
            // heard.
            val declined = hear("ولا حاجة")
            confirmConsent(DialogInterface.BUTTON_NEGATIVE)
            val first = hear("فكرني بالدوا")
            assertNotSame(declined, first)
            confirmConsent()
            // Still the same recognizer while the reply plays; a new one once it is spoken.
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            val looper = shadowOf(Looper.getMainLooper())
            // The looper runs one task at a time, for at most 400 steps, until something has been
            // spoken, sleeping while idle so background work can finish.
            repeat(400) { if (tts.lastSpokenText == null) { if (looper.isIdle) Thread.sleep(25) else looper.runOneTask() } }
            // While the reply is being spoken the recognizer is the same one; a different one
            // appears only afterwards.
            assertSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== first }
            val reply = runBlocking { app().database.chatDao().recent(1) }.single()
            assertEquals("assistant", reply.role)
            // The text spoken must be exactly the newest stored row, which is the assistant's
            // reply.
            assertEquals(reply.text, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        } finally { standIn.stop() }
    }
}
