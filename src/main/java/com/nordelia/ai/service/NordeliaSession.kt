/*
 * When the system shows the assistant session, it opens the voice activity in a new task and hides
 * itself at once, so the session draws no UI of its own.
 */
package com.nordelia.ai.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import com.nordelia.ai.ui.VoiceLiveActivity
import com.nordelia.ai.util.Diag

internal class NordeliaSession(context: Context) : VoiceInteractionSession(context) {
    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        Diag.log("اتنادت كمساعد افتراضي")
        runCatching {
            context.startActivity(
                Intent(context, VoiceLiveActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { Diag.log("فشل فتح وضع الصوت: ${it.message}") }
        // Runs whether or not the launch succeeded; a failure is only logged.
        hide()
    }
}
