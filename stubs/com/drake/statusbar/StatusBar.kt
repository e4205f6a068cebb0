// Stand-in for com.drake:statusbar (liangjingkanji/StatusBar), which this build's registries
// do not serve: the status bar extensions the activities call, done directly on the window.
// These window flags are the ones that work from minSdk 23 on; API 30 only deprecated them.
@file:Suppress("DEPRECATION")

package com.drake.statusbar

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt

/**
 * Lays the content out behind a transparent status bar; [darkMode] sets the icon colour when given.
 */
fun Activity.immersive(darkMode: Boolean? = null) {
    statusBarColor(Color.TRANSPARENT)
    val decorView = window.decorView
    decorView.systemUiVisibility = decorView.systemUiVisibility or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    darkMode?.let { darkMode(it) }
}

/** Paints the status bar background with [color]. */
fun Activity.statusBarColor(@ColorInt color: Int) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = color
}

/** Dark status bar icons (for a light background) when [darkMode] is true, light ones otherwise. */
fun Activity.darkMode(darkMode: Boolean) {
    val decorView = window.decorView
    decorView.systemUiVisibility =
        if (darkMode) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
}
