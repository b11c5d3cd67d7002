/*
 * Gives the system a fresh NordeliaSession for each new assistant session; args are ignored.
 */
package com.nordelia.ai.service

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class NordeliaVoiceSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = NordeliaSession(this)
}
