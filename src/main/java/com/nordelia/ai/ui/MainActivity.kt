/*
 * Shows a status screen rebuilt from live checks: overlay permission, the bubble and wake-word
 * service flags, microphone and notification permissions, the default assistant setting and the
 * stored API key. Each missing item gets a button that opens the matching system screen or starts
 * the service, and most actions call rebuild so the screen shows the new state. Spoken text takes
 * one path: requestVoiceAndSpeak asks for the mic if needed, startVoiceCapture launches the
 * recognizer, and onActivityResult passes the phrase to showConsentAndSend. Text sent through
 * EXTRA_PENDING_SPEECH in onCreate or onNewIntent joins that same consent step.
 */
package com.nordelia.ai.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.nordelia.ai.NordeliaApplication
import com.nordelia.ai.data.ChatMessage
import com.nordelia.ai.service.BubbleService
import com.nordelia.ai.service.WakeWordService
import com.nordelia.ai.service.WallpaperConversationService
import com.nordelia.ai.util.Consent
import com.nordelia.ai.util.Diag

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate before the first rebuild; being lateinit, any read before onCreate throws.
     */
    lateinit var app: NordeliaApplication

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the activity is started. The mic, wake-word and talk-now buttons all share this
     * launcher, so a grant leads to speech capture whichever button asked.
     */
    private val audioPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Diag.log(if (granted) "الميكروفون: اتسمح" else "الميكروفون: اترفض")
            if (granted) startVoiceCapture() else Toast.makeText(this, "من غير الميكروفون مش هسمعك", Toast.LENGTH_LONG).show()
            rebuild()
        }

    /**
     * A grant only refreshes the screen; nothing else waits on it.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            Diag.log(if (granted) "الإشعارات: اتسمحت" else "الإشعارات: اترفضت")
            rebuild()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as NordeliaApplication
        Diag.log("التطبيق فتح")
        rebuild()
        // The consent dialog for text carried by the launching intent is shown over the freshly
        // built screen.
        intent.getStringExtra(EXTRA_PENDING_SPEECH)?.let { showConsentAndSend(it) }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the bubble when the stored flag is on, the overlay permission now exists and
        // the service flag is off. This covers returning from the overlay settings screen after
        // startBubble saved the flag without permission.
        if (app.secureStore.bubbleEnabled() && Settings.canDrawOverlays(this) && !BubbleService.running) {
            ContextCompat.startForegroundService(this, Intent(this, BubbleService::class.java))
        }
        // Rebuilding here picks up changes the user made in system settings while away.
        rebuild()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles speech sent to an instance that already exists; without a setIntent call,
        // getIntent keeps the old intent, so onCreate's check never sees this one.
        intent.getStringExtra(EXTRA_PENDING_SPEECH)?.let { showConsentAndSend(it) }
    }

    /**
     * Builds a new view tree on every call and replaces the content view, so no status is cached
     * between calls. The scroll position starts at the top again each time.
     */
    private fun rebuild() {
        val canDraw = Settings.canDrawOverlays(this)
        val micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Below API 33 notifications need no runtime permission, so an API 31 device always counts
        // as granted and gets no button.
        val notifGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // A key made only of whitespace counts as missing.
        val hasKey = app.secureStore.apiKey.isNotBlank()
        val root = Glass.surface(this)
        root.addView(Glass.title(this, "حالة سدرة"))
        root.addView(Glass.note(this, "كل سطر بيقول الحالة الحقيقية دلوقتي. اللي مكتوب جنبه «لا» فيه زرار تحته بيفتح الصلاحية بالظبط."))

        root.addView(status("صلاحية الظهور فوق التطبيقات", canDraw))
        if (!canDraw) root.addView(Glass.action(this, "افتح صلاحية الظهور فوق التطبيقات") {
            Diag.log("فتحت شاشة صلاحية الظهور")
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        })

        root.addView(status("خدمة الزر العائم", BubbleService.running))
        if (!BubbleService.running) root.addView(Glass.action(this, "شغّل الزر العائم") { startBubble() })

        root.addView(status("الميكروفون", micGranted))
        if (!micGranted) root.addView(Glass.action(this, "اسمح بالميكروفون") {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        })

        root.addView(status("الإشعارات", notifGranted))
        if (!notifGranted) root.addView(Glass.action(this, "اسمح بالإشعارات") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        })

        // The default assistant setting holds the component of the active voice interaction service
        val defaultAssistant = Settings.Secure.getString(contentResolver, "voice_interaction_service") ?: ""
        // The setting holds a flattened component such as "package/class", so a substring match on
        // the package name is enough.
        val assistantOk = defaultAssistant.contains(packageName)
        root.addView(Glass.statusRow(this, "المساعد الافتراضي", if (assistantOk) "سدرة" else "مش سدرة", assistantOk))
        if (!assistantOk) {
            root.addView(Glass.note(this, "طول ما سدرة مش المساعد الافتراضي، جوجل هي اللي هترد على صوتك. كلمة النداء نفسها مش هتشتغل غير لما تختار سدرة من التطبيقات الافتراضية."))
            root.addView(Glass.action(this, "خلّي سدرة المساعد الافتراضي") { openAssistantSettings() })
        }

        root.addView(status("مفتاح الذكاء الاصطناعي", hasKey))
        if (!hasKey) {
            root.addView(Glass.note(this, "مفيش مفتاح محفوظ، وده معناه إن سدرة مش هترد على أي كلام."))
            root.addView(Glass.action(this, "افتح الإعدادات وحط المفتاح") {
                startActivity(Intent(this, SettingsActivity::class.java))
            })
        }

        root.addView(status("كلمة التنبيه", WakeWordService.running))
        if (!WakeWordService.running) root.addView(Glass.action(this, "شغّل كلمة التنبيه: سدره") {
            // Without the mic this button only requests it and does not turn on wakeEnabled; after
            // the grant the user has to tap again to start listening.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                audioPermission.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                // The preference is stored before the service starts.
                app.secureStore.setWakeEnabled(true)
                ContextCompat.startForegroundService(this, Intent(this, WakeWordService::class.java))
                Diag.log("شغلت كلمة التنبيه")
                Toast.makeText(this, "سدرة بتسمع «سدرة» دلوقتي", Toast.LENGTH_SHORT).show()
                rebuild()
            }
        })

        root.addView(Glass.action(this, "اختبر الزر العائم") { testBubble() })
        root.addView(Glass.action(this, "اعرض السجل") { showLog() })
        root.addView(Glass.action(this, "مربع الحوار") {
            startActivity(Intent(this, ChatActivity::class.java))
        })
        root.addView(Glass.action(this, "اتكلم مع سدرة دلوقتي") {
            requestVoiceAndSpeak()
        })
        root.addView(Glass.action(this, "الإعدادات") {
            startActivity(Intent(this, SettingsActivity::class.java))
        })
        root.addView(Glass.action(this, "خلّي سدرة خلفية الشاشة") {
            openWallpaperPicker()
        })
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF090B11.toInt())
            addView(root)
        })
    }

    /**
     * Builds a label followed by the yes or no word. The text color depends on ok, and
     * right-to-left direction is set for the Arabic text.
     */
    private fun status(label: String, ok: Boolean) = TextView(this).apply {
        text = "$label: ${if (ok) "نعم" else "لا"}"
        textSize = 17f
        setTextColor(if (ok) 0xFF8BE9B5.toInt() else 0xFFFFB4A9.toInt())
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        textDirection = View.TEXT_DIRECTION_RTL
        setPadding(0, Glass.dp(this@MainActivity, 10), 0, Glass.dp(this@MainActivity, 6))
    }

    private fun openAssistantSettings() {
        Diag.log("فتحت شاشة المساعد الافتراضي")
        val candidates = listOf(
            Settings.ACTION_VOICE_INPUT_SETTINGS,
            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            Settings.ACTION_SETTINGS,
        )
        // Stop at the first settings screen the device can open
        for (action in candidates) {
            // runCatching absorbs the failure of an action the device cannot resolve, so the loop
            // moves on to the next candidate. The toast below appears only when all three fail.
            if (runCatching { startActivity(Intent(action)) }.isSuccess) return
        }
        Toast.makeText(this, "مش لاقي شاشة المساعد على الجهاز", Toast.LENGTH_LONG).show()
    }

    /**
     * Unlike startBubble, this does not store the bubble flag when permission is missing, so
     * onResume will not start the bubble after the user grants it here.
     */
    private fun testBubble() {
        if (!Settings.canDrawOverlays(this)) {
            Diag.log("اختبار الزر: مفيش صلاحية ظهور")
            Toast.makeText(this, "محتاج صلاحية الظهور فوق التطبيقات الأول", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        app.secureStore.setBubbleEnabled(true)
        ContextCompat.startForegroundService(this, Intent(this, BubbleService::class.java))
        Diag.log("اختبار الزر: اتشغل")
        Toast.makeText(this, "الزر المفروض ظهر على جنب الشاشة", Toast.LENGTH_LONG).show()
        rebuild()
    }

    private fun startBubble() {
        if (!Settings.canDrawOverlays(this)) {
            // The flag is saved before sending the user away, so onResume starts the service once
            // the user returns with permission.
            app.secureStore.setBubbleEnabled(true)
            Toast.makeText(this, "محتاج صلاحية الظهور فوق التطبيقات", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        app.secureStore.setBubbleEnabled(true)
        ContextCompat.startForegroundService(this, Intent(this, BubbleService::class.java))
        Diag.log("شغلت الزر العائم")
        rebuild()
    }

    private fun showLog() {
        // The tail is read before this visit is logged, so the dialog leaves out the "opened log"
        // entry; the neutral button clears the whole log.
        val log = Diag.tail(20)
        Diag.log("فتح السجل")
        AlertDialog.Builder(this)
            .setTitle("آخر ٢٠ حدث")
            .setMessage(log)
            .setPositiveButton("تمام", null)
            .setNeutralButton("امسح السجل") { _, _ -> Diag.clear() }
            .show()
    }

    private fun openWallpaperPicker() {
        val direct = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this@MainActivity, WallpaperConversationService::class.java),
            )
        }
        // The direct intent preselects this app's wallpaper service. If no activity handles it,
        // the generic live wallpaper chooser opens instead.
        if (runCatching { startActivity(direct) }.isFailure) {
            startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
        }
    }

    private fun requestVoiceAndSpeak() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            startVoiceCapture()
        }
    }

    private fun startVoiceCapture() {
        val speech = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            // Asks the recognizer for Egyptian Arabic and shows a prompt in the same language.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "اتكلم مع سدرة")
        }
        // Uses the deprecated result API, so the phrase comes back in onActivityResult tagged with
        // REQUEST_SPEECH. A device without a recognizer lands in onFailure.
        runCatching {
            @Suppress("DEPRECATION")
            startActivityForResult(speech, REQUEST_SPEECH)
        }.onFailure {
            Toast.makeText(this, "مفيش ميكروفون متاح على الجهاز", Toast.LENGTH_LONG).show()
        }
    }

    @Deprecated("Android activity result compatibility")
    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // Other request codes and cancelled recognition are ignored.
        if (request != REQUEST_SPEECH || result != Activity.RESULT_OK) return
        // Takes the first candidate. Null data or an empty list gives "", which the blank check
        // then drops.
        val phrase = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
        if (phrase.isBlank()) return
        showConsentAndSend(phrase)
    }

    private fun showConsentAndSend(phrase: String) {
        // The dialog quotes the exact phrase; the trailing block does the sending, and whether it
        // runs is left to Consent.require.
        Consent.require(
            this,
            "إرسال الكلام لسدرة",
            "هيتبعت الكلام ده لمزوّد الذكاء الاصطناعي:\n\"$phrase\"",
        ) {
            // Once consented, the launch intent's phrase is dropped, so a recreated screen does
            // not ask for it again.
            intent.removeExtra(EXTRA_PENDING_SPEECH)
            // Runs in lifecycleScope, so it is cancelled if the activity is destroyed, and a reply
            // still pending then is never stored.
            lifecycleScope.launch {
                // The user row is stored first. learnFrom then runs before context() is read, so
                // the request is built after memory has seen this phrase.
                app.database.chatDao().insert(ChatMessage(role = "user", text = phrase))
                app.memory.learnFrom(phrase)
                // Only a successful reply adds an assistant row; a failure leaves the user row
                // with no answer and shows nothing. The reply is written to the database, not
                // shown on this screen.
                app.gemini.reply(phrase, app.memory.context()).onSuccess { reply ->
                    app.database.chatDao().insert(ChatMessage(role = "assistant", text = reply))
                }
            }
        }
    }

    companion object {
        /**
         * Public so other components can hand this activity text to send.
         */
        const val EXTRA_PENDING_SPEECH = "pending_speech"
        /**
         * Request code that onActivityResult matches to recognize its own speech result.
         */
        private const val REQUEST_SPEECH = 71
    }
}
