/*
 * Shows a confirmation dialog that runs the caller's action only when the user taps the positive
 * button. Cancelling the dialog or tapping the negative button runs only the optional onDecline.
 */
package com.nordelia.ai.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * يعرض رسالة صريحة قبل أي خطوة بتخرج من الجهاز أو يصعب التراجع فيها.
 * المستخدم لازم يوافق بنفسه ويعرف بالضبط إيه اللي هيتعمل.
 */
object Consent {
    fun require(context: Context, title: String, exactAction: String, onDecline: () -> Unit = {}, onConfirm: () -> Unit) {
        // The fixed warning comes before the caller's exact action text, so the user reads
        // precisely what will happen.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage("الخطوة دي بتخرج من الجهاز أو صعب ترجع فيها:\n\n$exactAction")
            .setNegativeButton("إلغاء") { _, _ -> onDecline() }
            .setOnCancelListener { onDecline() }
            .setPositiveButton("تمام") { _, _ -> onConfirm() }
            .show()
    }
}
