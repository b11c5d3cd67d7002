/*
 * The chat screen: the stored conversation, live from ChatDao.observeAll, oldest first, with the
 * notifications NotificationBus carries while the screen is open, and a box to type in. Sending
 * takes MainActivity's path: consent, the user row, memory, the reply with memory context, the
 * assistant row. A "draft" extra fills the box, and the CLOSE_CHAT broadcast finishes the screen.
 */
package com.nordelia.ai.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.nordelia.ai.NordeliaApplication
import com.nordelia.ai.data.ChatMessage
import com.nordelia.ai.service.NotificationBus
import com.nordelia.ai.util.Consent
import kotlinx.coroutines.launch

/**
 * ChatActivity keeps no conversation state of its own: the message list is redrawn from the
 * database on every emission, and sending only writes rows that the observer then displays.
 */
class ChatActivity : AppCompatActivity() {
    /**
     * Set first in onCreate; the send path and both collectors reach the database, the memory and
     * the Gemini client through it.
     */
    private lateinit var app: NordeliaApplication
    private lateinit var input: EditText
    private lateinit var messages: LinearLayout
    /**
     * Notes are only ever appended here and never removed, so notifications pile up for as long as
     * this activity instance lives.
     */
    private lateinit var notices: LinearLayout

    /**
     * Registered not exported in onCreate, so only broadcasts from inside the app with the
     * ACTION_CLOSE action reach it; any such broadcast finishes the screen, whatever its extras.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as NordeliaApplication
        val root = Glass.surface(this)
        root.addView(Glass.title(this, "مربع الحوار"))
        messages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        notices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        input = EditText(this).apply {
            hint = "اكتب لسدرة"
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF9AA3B5.toInt())
            textDirection = View.TEXT_DIRECTION_RTL
            // Without a draft extra this is setText(null), which TextView shows as an empty box.
            setText(intent.getStringExtra(EXTRA_DRAFT))
        }
        root.addView(messages)
        root.addView(notices)
        root.addView(input)
        root.addView(Glass.action(this, "ابعت") { send() })
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF090B11.toInt())
            addView(root)
        })
        ContextCompat.registerReceiver(this, closeReceiver, IntentFilter(ACTION_CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Both collectors run in lifecycleScope, so they stop when the activity is destroyed. Each
        // emission clears the list and rebuilds every row, which keeps the screen in step with
        // inserts made anywhere, including the rows send() writes.
        lifecycleScope.launch {
            app.database.chatDao().observeAll().collect { rows ->
                messages.removeAllViews()
                // Rows are shown in the reverse of the order observeAll emits them; asReversed is
                // a reversed view of the same list, not a copy.
                rows.asReversed().forEach {
                    // Only the role "user" gets the user label; every other role, including
                    // "assistant", is labelled with the assistant's name.
                    messages.addView(Glass.note(this@ChatActivity, "${if (it.role == "user") "إنت" else "سدرة"}: ${it.text}"))
                }
            }
        }
        lifecycleScope.launch {
            NotificationBus.events.collect { notices.addView(Glass.note(this@ChatActivity, "إشعار: $it")) }
        }
    }

    /**
     * A new intent replaces the box only when it carries a draft, so text already typed survives
     * an intent without one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_DRAFT)?.let { input.setText(it) }
    }

    /**
     * Sending trims the text first, and blank input returns before any consent dialog is shown.
     * The box is cleared inside the consent block, so it empties only when that block runs.
     */
    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        Consent.require(this, "إرسال الرسالة لسدرة", "هيتبعت الكلام ده لمزوّد الذكاء الاصطناعي:\n\"$text\"") {
            input.setText("")
            lifecycleScope.launch {
                // The user row is stored before learnFrom and before the memory context is read,
                // the same order MemoryStoreTest's say follows. Only a successful reply adds an
                // assistant row; on a failed Result the user row stays and nothing else is shown.
                app.database.chatDao().insert(ChatMessage(role = "user", text = text))
                app.memory.learnFrom(text)
                app.gemini.reply(text, app.memory.context()).onSuccess { reply ->
                    app.database.chatDao().insert(ChatMessage(role = "assistant", text = reply))
                }
            }
        }
    }

    /**
     * Paired with the registration in onCreate; unregistering a receiver that was never registered
     * would throw.
     */
    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    companion object {
        /**
         * Read both in onCreate and in onNewIntent; the wake-word service test expects it to carry
         * the spoken command.
         */
        const val EXTRA_DRAFT = "draft"
        /**
         * The close broadcast must carry exactly this action and stay inside the app to reach
         * closeReceiver.
         */
        const val ACTION_CLOSE = "com.nordelia.ai.CLOSE_CHAT"
    }
}
