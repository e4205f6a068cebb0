/*
 * A static page. start opens it with no extras, and onCreate only styles the status bar and wires
 * the shared title and back arrow; everything else on the page comes from the layout.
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

/** Feedback screen: shows the address that takes feedback (the text is in activity_contact). */
class ContactActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, ContactActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        statusBarColor(ContextCompat.getColor(this, R.color.yellow))
        darkMode(true)
        findViewById<TextView>(R.id.tvTitle)?.text = "意见反馈"
        // The back arrow finishes the screen without setting a result.
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener { finish() }
    }
}
