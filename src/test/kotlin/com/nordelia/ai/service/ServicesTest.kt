/*
 * Robolectric tests for the app's services and helpers. The bubble service is driven through its
 * overlay windows, and the wake-word service through results pushed into the latest
 * SpeechRecognizer. The voice session opens the live voice screen. The wallpaper engine is
 * attached by hand to count frames drawn onto a bitmap, and password hashing is checked against a
 * fresh PBKDF2 computation.
 */
package com.nordelia.ai.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.widget.TextView
import com.android.internal.view.BaseSurfaceHolder
import com.nordelia.ai.data.ChatMessage
import com.nordelia.ai.data.OptionalSubscriberAccount
import com.nordelia.ai.data.SecureStore
import com.nordelia.ai.ui.ChatActivity
import com.nordelia.ai.ui.VoiceLiveActivity
import com.nordelia.ai.ui.app
import com.nordelia.ai.ui.installRecognizer
import com.nordelia.ai.ui.until
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Test
    fun bubbleMenuOpensChatAndCloseTurnsTheSettingOff() {
        // Overlay permission and the bubble setting are set before the service is created, so it
        // can add its window; before the menu opens, that bubble is the only window view.
        ShadowSettings.setCanDrawOverlays(true)
        SecureStore(app()).setBubbleEnabled(true)
        val service = Robolectric.setupService(BubbleService::class.java)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        val bubble = windows.views.single()
        // A long click opens the live voice screen, while a plain click opens the menu checked
        // below.
        assertTrue(bubble.performLongClick())
        assertEquals(VoiceLiveActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
        bubble.performClick()
        // The menu is the newest window view, and each of its children is a TextView found by its
        // label; row fails if no child has that label.
        fun row(label: String) = (windows.views.last() as android.view.ViewGroup).let { menu ->
            (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == label }
        }
        // This row's label is the same text as ChatActivity's title.
        row("مربع الحوار").performClick()
        assertEquals(ChatActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
        bubble.performClick()
        // The close row must both switch the stored setting off and stop the service itself.
        row("اقفل الزر العائم").performClick()
        assertFalse(SecureStore(app()).bubbleEnabled())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun wakeWordThenCommandOpensChatWithDraftOrClosesIt() {
        // Without a resolvable recognition service, SpeechRecognizer would find nothing for the
        // service to use.
        installRecognizer()
        val service = Robolectric.buildService(WakeWordService::class.java).create()
        fun hear(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        // Speech heard before the wake word must start nothing.
        hear("الجو عامل إيه")
        assertEquals(null, shadowOf(app()).nextStartedActivity)
        // After the wake word, the next phrase opens the chat with that phrase as its draft.
        hear("يا سدرة")
        hear("الجو عامل إيه")
        assertEquals("الجو عامل إيه", shadowOf(app()).nextStartedActivity.getStringExtra("draft"))
        // The test speaks the wake word with a different spelling here, and that spelling must be
        // accepted too.
        hear("سدره")
        // The close command must be sent as the CLOSE_CHAT broadcast that ChatActivity's receiver
        // listens for.
        hear("اقفلي الشات")
        assertEquals("com.nordelia.ai.CLOSE_CHAT", shadowOf(app()).broadcastIntents.last().action)
        val last = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // An error that arrives around destroy must not lead to a new recognizer: after a second
        // of looper time, the latest recognizer is still the same one.
        shadowOf(last).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertSame(last, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun assistantSessionOpensVoiceLive() {
        // onShow runs inside runCatching, so only the started activity is checked, whatever the
        // session throws afterwards.
        val session = Robolectric.setupService(NordeliaVoiceSessionService::class.java).onNewSession(null)
        // hide() needs the system's session token, which only the host hands in
        runCatching { session.onShow(null, 0) }
        assertEquals(VoiceLiveActivity::class.java.name, shadowOf(app()).nextStartedActivity.component?.className)
    }

    @Test
    fun wallpaperEngineDrawsWhenCreatedAndOnEachChatChange() {
        // Robolectric's wallpaper shadow cannot set this service up on SDK 35, and a surface
        // only the host hands in; so the service is attached by hand and draws on a bitmap.
        val service = WallpaperConversationService()
        ReflectionHelpers.callInstanceMethod<Any>(service, "attachBaseContext", ClassParameter.from(Context::class.java, app()))
        ReflectionHelpers.setField(service, "mApplication", app())
        var frames = 0
        // The holder hands out a canvas over an 8 by 8 bitmap and counts each posted frame, which
        // is the only way the test sees a draw.
        val holder = object : BaseSurfaceHolder() {
            override fun onUpdateSurface() {}
            override fun onRelayoutContainer() {}
            override fun onAllowLockCanvas() = true
            override fun isCreating() = false
            override fun setKeepScreenOn(screenOn: Boolean) {}
            override fun lockCanvas() = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            override fun unlockCanvasAndPost(canvas: Canvas) { frames++ }
        }
        val engine = service.onCreateEngine()
        // The holder is put into the engine's field before onCreate so that draws go to it.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", holder)
        engine.onCreate(holder)
        // The first database emission may land before or after onCreate's own frame.
        assertTrue(frames >= 1)
        // Two frames in total: one from onCreate and one from the first chat emission, in either
        // order.
        until { frames == 2 }
        runBlocking { app().database.chatDao().insert(ChatMessage(role = "user", text = "خلفية")) }
        // One inserted message must cause exactly one more frame.
        until { frames == 3 }
        engine.onDestroy()
    }

    @Test
    fun hashPasswordSaltsDigestsAndWipes() {
        val password = "سر".toCharArray()
        val (salt, digest) = OptionalSubscriberAccount.hashPassword(password)
        val saltBytes = android.util.Base64.decode(salt, android.util.Base64.NO_WRAP)
        // The expected digest uses a fresh copy of the password, because the array passed in has
        // already been wiped.
        val expected = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(javax.crypto.spec.PBEKeySpec("سر".toCharArray(), saltBytes, 600_000, 256)).encoded
        assertEquals(16, saltBytes.size)
        assertEquals(android.util.Base64.encodeToString(expected, android.util.Base64.NO_WRAP), digest)
        assertTrue(password.all { it == '\u0000' })
    }
}
