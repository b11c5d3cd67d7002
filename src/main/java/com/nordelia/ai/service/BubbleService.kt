/*
 * Runs as a foreground service that places a small round button over other apps and, on tap, a
 * three-row menu window beside it. onCreate posts its notification first, then checks overlay
 * permission and adds the button; a tap toggles the menu and a long press opens the voice screen.
 * The button and the menu are separate overlay windows added through the one windowManager, and
 * panel is non-null only while the menu is attached. Each menu action and onDestroy remove the
 * menu first, so it never outlives the service.
 */
package com.nordelia.ai.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.nordelia.ai.NordeliaApplication
import com.nordelia.ai.ui.ChatActivity
import com.nordelia.ai.ui.SettingsActivity
import com.nordelia.ai.ui.VoiceLiveActivity
import com.nordelia.ai.util.Diag

class BubbleService : Service() {

    /**
     * Assigned only after the permission check passes; if the service stops earlier it stays null,
     * and every later ?. call through it does nothing.
     */
    private var windowManager: WindowManager? = null
    private var bubble: View? = null
    private var panel: View? = null

    override fun onCreate() {
        super.onCreate()
        // Set before any early exit, so the flag reads true even on a start that stops at once for
        // lack of permission, until onDestroy clears it.
        running = true
        Diag.log("الزر العائم بدأ")
        // The channel must exist before a notification is posted on it.
        createChannel()
        val notification = NotificationCompat.Builder(this, "nordelia_overlay")
            .setContentTitle("سدرة")
            .setContentText("الزر العائم شغال")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()
        // Called before the permission check, so the service enters foreground state on every
        // start path, including the one that stops immediately.
        startForeground(11, notification)
        if (!Settings.canDrawOverlays(this)) {
            Diag.log("الزر: مفيش صلاحية ظهور")
            // Returning here leaves bubble and windowManager null, so onDestroy has nothing to
            // remove.
            stopSelf(); return
        }

        val view = TextView(this).apply {
            text = "☾"
            textSize = 22f
            gravity = Gravity.CENTER
            contentDescription = "سدرة"
            setTextColor(0xE6FFFFFF.toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x40FFFFFF)
                setStroke(dp(2), 0x8CFFFFFF.toInt())
            }
            setOnClickListener { togglePanel() }
            setOnLongClickListener {
                Diag.log("ضغط مطول على الزر العائم")
                // Returning true consumes the long press, so the click listener does not also
                // toggle the menu.
                open(VoiceLiveActivity::class.java); true
            }
        }
        val params = WindowManager.LayoutParams(
            dp(56), dp(56),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With END gravity, x is an inset from the right edge: at density 2.0, 16dp is 32px.
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            x = dp(16)
        }
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Stored before addView, so if adding fails, onDestroy still tries to remove it; that
        // removal is wrapped in runCatching.
        bubble = view
        runCatching { windowManager?.addView(view, params) }.onFailure {
            Diag.log("فشل إضافة الزر: ${it.message}"); stopSelf()
        }.onSuccess { Diag.log("الزر العائم ظهر على الشاشة") }
    }

    private fun togglePanel() {
        // A second tap while the menu is shown closes it instead of opening another.
        if (panel != null) { hidePanel(); return }
        val menu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(6), dp(6), dp(6), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(22).toFloat()
                setColor(0xF00C0F16.toInt())
                setStroke(dp(1), 0x40FFFFFF)
            }
            addView(row("مربع الحوار") { open(ChatActivity::class.java) })
            addView(row("الإعدادات") { open(SettingsActivity::class.java) })
            // Calls setBubbleEnabled(false) on the app's secureStore before detaching the menu and
            // stopping, which then removes the button in onDestroy.
            addView(row("اقفل الزر العائم") {
                (application as NordeliaApplication).secureStore.setBubbleEnabled(false)
                hidePanel(); stopSelf()
            })
        }
        // The panel sits to the left of the bubble: bubble margin + bubble width + gap.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            // Each term is rounded separately by dp: at density 2.0 this is 32 + 112 + 20 = 164px
            // from the right edge.
            x = dp(16) + dp(56) + dp(10)
        }
        // panel is set only when the window was actually added, so a failed add leaves it null and
        // the next tap tries again.
        runCatching { windowManager?.addView(menu, params) }.onSuccess { panel = menu }
    }

    private fun open(target: Class<*>) {
        hidePanel()
        startActivity(
            Intent(this, target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Builds one tappable menu row whose click runs the given action.
     */
    private fun row(label: String, action: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 16f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(0xFFFFFFFF.toInt())
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        textDirection = View.TEXT_DIRECTION_RTL
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(dp(20), dp(14), dp(20), dp(14))
        setOnClickListener { action() }
    }

    private fun hidePanel() {
        panel?.let { runCatching { windowManager?.removeView(it) } }
        // Cleared even if removal threw, so the next toggle always builds a fresh menu.
        panel = null
    }

    /**
     * Truncates toward zero: 56dp at density 2.625 gives 147.0, so 147px; 10dp at 1.5 gives 15px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("nordelia_overlay", "الزر العائم", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onDestroy() {
        // Cleared before windows are removed, so readers of the flag see the stop as early as
        // possible.
        running = false
        Diag.log("الزر العائم وقف")
        hidePanel()
        bubble?.let { runCatching { windowManager?.removeView(it) } }
        super.onDestroy()
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Volatile so a read on another thread sees the latest value set by onCreate or onDestroy.
         */
        @Volatile
        var running = false
    }
}
