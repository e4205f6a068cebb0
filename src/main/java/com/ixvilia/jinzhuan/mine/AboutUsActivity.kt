/*
 * start launches this screen with no extras. onCreate styles the status bar, fills the shared
 * title and back views, and reads the version from this app's own PackageInfo.
 */
package com.ixvilia.jinzhuan.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.ixvilia.jinzhuan.R

/** About screen: the app's name and its installed version name. */
class AboutUsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutUsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        statusBarColor(ContextCompat.getColor(this, R.color.yellow))
        darkMode(true)
        findViewById<TextView>(R.id.tvTitle)?.text = "关于我们"
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener { finish() }
        // Flags 0: only versionName is read, so no extra package data is requested.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        // Found without a safe call, unlike the header views, so the layout must contain
        // tv_version.
        findViewById<TextView>(R.id.tv_version).text = "版本 $versionName"
    }
}
