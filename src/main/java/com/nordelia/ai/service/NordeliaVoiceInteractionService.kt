/*
 * Assistant service whose only behaviour is logging when the system reports it ready.
 */
package com.nordelia.ai.service

import android.service.voice.VoiceInteractionService
import com.nordelia.ai.util.Diag

class NordeliaVoiceInteractionService : VoiceInteractionService() {
    override fun onReady() {
        Diag.log("خدمة المساعد الرقمي جاهزة")
    }
}
