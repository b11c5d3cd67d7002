/*
 * Forwards each notification posted by any app to NotificationBus as "title: text", skipping those
 * where both parts are blank; removals are ignored.
 */
package com.nordelia.ai.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class NotificationReplyListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val extras = sbn.notification.extras
        // A missing title becomes empty, so a text-only notification publishes ": text".
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        if (title.isNotBlank() || text.isNotBlank()) NotificationBus.publish("$title: $text")
    }
    override fun onNotificationRemoved(sbn: StatusBarNotification) = Unit
}
