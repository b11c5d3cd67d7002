/*
 * Supplies a wallpaper engine that repaints the whole surface when it is created, whenever it
 * becomes visible, and on every emission of the chat message query. Each repaint fills the canvas
 * with the system wallpaper drawable stretched to the surface, or with a diagonal gradient when
 * that drawable is null; the emitted messages themselves are not read.
 */
package com.nordelia.ai.service

import android.app.WallpaperManager
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.nordelia.ai.NordeliaApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Live wallpaper that draws the current home wallpaper, or a gradient when none is
 * available, and redraws whenever the stored chat messages change.
 */
class WallpaperConversationService : WallpaperService() {
    override fun onCreateEngine(): Engine = ConversationEngine()

    private inner class ConversationEngine : Engine() {
        // The main-thread scope makes database emissions call drawFrame on the main thread;
        // onDestroy cancels it to stop the collection.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var offset = 0f
        // Read once on the first draw and then reused, so a later change of the system wallpaper
        // is not picked up by this engine.
        private val currentWallpaper: Drawable? by lazy {
            WallpaperManager.getInstance(this@WallpaperConversationService).drawable
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            val app = application as NordeliaApplication
            scope.launch {
                // collectLatest cancels an unfinished handler when a newer list arrives, but
                // drawFrame is synchronous, so each emission yields one repaint.
                app.database.chatDao().observeAll().collectLatest { drawFrame() }
            }
            drawFrame()
        }

        override fun onVisibilityChanged(visible: Boolean) { if (visible) drawFrame() }

        private fun drawFrame() {
            // lockCanvas can return null or throw while the surface is not ready; either way the
            // frame is skipped.
            val canvas: Canvas = runCatching { surfaceHolder.lockCanvas() }.getOrNull() ?: return
            // unlockCanvasAndPost sits in finally so that the locked surface is released even if
            // drawing throws; otherwise later lockCanvas calls would fail.
            try {
                val w = canvas.width.toFloat(); val h = canvas.height.toFloat()
                val wallpaper = currentWallpaper
                if (wallpaper != null) {
                    // Bounds are reset every frame so that the drawable stretches to the current
                    // surface size.
                    wallpaper.setBounds(0, 0, w.toInt(), h.toInt()); wallpaper.draw(canvas)
                } else {
                    // The gradient runs from the top-left to the bottom-right corner and is
                    // rebuilt each frame to match the canvas size.
                    backgroundPaint.shader = LinearGradient(0f,0f,w,h, intArrayOf(0xFF0A0E19.toInt(),0xFF231B37.toInt()), null, Shader.TileMode.CLAMP)
                    canvas.drawRect(0f,0f,w,h,backgroundPaint)
                }
            } finally { surfaceHolder.unlockCanvasAndPost(canvas) }
        }

        override fun onDestroy() {
            scope.cancel(); super.onDestroy()
        }
    }
}
