/*
 * The view helpers every screen builds with: a dark translucent right-to-left surface, a title,
 * notes, status rows in light green or light red, and buttons that run their block on click. dp
 * turns density-independent pixels into pixels.
 */
package com.nordelia.ai.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object Glass {
    /**
     * The value is scaled by the screen density and truncated toward zero, e.g. 18 at density 2.0
     * gives 36 px, and 1 at density 1.5 gives 1 px.
     */
    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * The surface is the vertical, right-to-left column that every screen adds its views to, with
     * 18 dp of padding on each side, 24 dp rounded corners and a 1 dp edge.
     */
    fun surface(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        val pad = dp(context, 18)
        setPadding(pad, pad, pad, pad)
        background = GradientDrawable().apply {
            cornerRadius = dp(context, 24).toFloat()
            setColor(0xCC151A26.toInt())
            setStroke(dp(context, 1), 0x33FFFFFF)
        }
    }

    fun title(context: Context, text: String) = text(context, text, 24f, 0xFFFFFFFF.toInt())

    fun note(context: Context, text: String) = text(context, text, 14f, 0xFFC9CEDA.toInt())

    fun statusRow(context: Context, label: String, value: String, ok: Boolean) =
        text(context, "$label: $value", 17f, if (ok) 0xFF8BE9B5.toInt() else 0xFFFFB4A9.toInt())

    /**
     * isAllCaps is off so the label keeps its letters as written; each click calls onClick once,
     * with no debouncing.
     */
    fun action(context: Context, label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        isAllCaps = false
        setTextColor(0xFFFFFFFF.toInt())
        background = GradientDrawable().apply {
            cornerRadius = dp(context, 18).toFloat()
            setColor(0xFF2E3A59.toInt())
        }
        setOnClickListener { onClick() }
    }

    /**
     * Every text helper goes through here, so all labels share right-to-left layout and text
     * direction and the same 8 dp top and 6 dp bottom padding. The size is in sp, since the
     * textSize setter takes scaled pixels.
     */
    private fun text(context: Context, value: String, size: Float, color: Int) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        textDirection = View.TEXT_DIRECTION_RTL
        setPadding(0, dp(context, 8), 0, dp(context, 6))
    }
}
