package com.example.swiftloan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: MainActivity under Robolectric, pointed by -Dswiftloan.baseUrl at a running
 * loan-server stand-in, saving what it shows to target/screenshots/. Not part of the test suite
 * (its name is outside Surefire's patterns); the README gives the command. Screenshots need
 * NATIVE graphics, which Robolectric lacks on Arm Linux.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeByFrame()
        screenshot("1-splash.png")
        rule.mainClock.autoAdvance = true
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        screenshot("2-after-splash.png")
    }

    /**
     * captureToImage() times out under Robolectric, so every window's root view (activity, then
     * dialogs on top, with their dim) is drawn onto one bitmap.
     */
    private fun screenshot(name: String) {
        rule.waitForIdle()
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = (wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
        val base = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        rule.runOnUiThread {
            roots.filter { it.isShown && it.width > 0 }.forEach { v ->
                val lp = v.layoutParams as? WindowManager.LayoutParams
                if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = Rect()
                Gravity.apply(lp?.gravity ?: Gravity.NO_GRAVITY, v.width, v.height, Rect(0, 0, base.width, base.height), at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                v.draw(canvas)
                canvas.restore()
            }
        }
        val dir = File("target/screenshots").apply { mkdirs() }
        File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
