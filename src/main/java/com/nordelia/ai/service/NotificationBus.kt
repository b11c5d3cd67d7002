/*
 * Process-wide hot stream of strings: publish never suspends, and a value published while nothing
 * collects is lost.
 */
package com.nordelia.ai.service

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object NotificationBus {
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()
    /**
     * With collectors present, tryEmit drops the value once 8 undelivered items are already
     * buffered.
     */
    fun publish(value: String) { _events.tryEmit(value) }
}
