/*
 * Resolves the launch intent from the merged manifest, checks that it targets FirstActivity, and
 * builds that activity through setup. It then walks the decor view tree to collect the texts of
 * visible, non-blank TextViews, prints them, and asserts that three expected labels are among
 * them. Finally it renders the decor view into a PNG.
 */
package com.ixvilia.jinzhuan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the manifest's launcher activity from the launcher intent,
 * prints the texts on its screen and writes target/screenshots/FirstActivity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchTest {
    @Test
    fun launcherIntentShowsTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(FirstActivity::class.java.name, launch.component!!.className)
        // setup runs create, start, postCreate and resume and makes the window visible, which
        // gives the decor view a real size for the bitmap.
        val root = Robolectric.buildActivity(FirstActivity::class.java, launch).setup().get().window.decorView

        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // isShown needs the view and every ancestor to be visible, so text inside hidden
            // groups is skipped.
            if (view is TextView && view.isShown && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        println("Screen of ${launch.component!!.className}:")
        texts.forEach { println("  $it") }
        assertTrue(texts.containsAll(listOf("开启金砖弱网", "选择应用", "新增配置")))

        // With NATIVE graphics and the w360dp-h640dp-xhdpi qualifier (two pixels per dp), the
        // decor view spans about 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screenshots/FirstActivity.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality value 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
