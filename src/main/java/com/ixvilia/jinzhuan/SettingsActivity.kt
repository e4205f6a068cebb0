/*
 * Shows a settings screen with three custom toggle switches whose on/off state lives in a private
 * SharedPreferences file, plus throttled links to the about, feedback and two web policy pages.
 * onCreate sets the layout and status bar, then initView wires the links and calls
 * setupSwitchListeners, which reads each stored flag, keeps it in the switch view's tag and draws
 * it. A click flips the tag through toggleSwitch, which redraws through updateSwitchUI; the
 * listener then saves the new value and, for the two float window switches only, broadcasts it. A
 * feed ad is requested only when SerialConfig.adFlag is 1.
 */
package com.ixvilia.jinzhuan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.ixvilia.jinzhuan.ad.AdUtil
import com.ixvilia.jinzhuan.base.throttleClick
import com.ixvilia.jinzhuan.mine.AboutUsActivity
import com.ixvilia.jinzhuan.mine.ContactActivity

class SettingsActivity : AppCompatActivity() {
    companion object {
        /**
         * Shared by every read and write below; renaming a key makes saved values unreachable, so
         * reads fall back to their defaults.
         */
        private const val PREFS_NAME = "weak_network_prefs"
        private const val KEY_CONTROL_FLOAT_VISIBLE = "control_float_visible"
        private const val KEY_INFO_FLOAT_VISIBLE = "info_float_visible"
        private const val KEY_NETWORK_CAPTURE = "network_capture"

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        statusBarColor(ContextCompat.getColor(this, R.color.yellow))
        darkMode(true)
        // Must come after setContentView, since every findViewById in initView needs the inflated
        // layout.
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle)?.text = "设置"
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener { finish() }
        // 设置switch click
        setupSwitchListeners()
        // 关于我们
        findViewById<View>(R.id.about_version).throttleClick {
            AboutUsActivity.start(this@SettingsActivity)
        }
        // 意见反馈
        findViewById<View>(R.id.mine_message).throttleClick {
            ContactActivity.start(this@SettingsActivity)
        }
        // 隐私政策
        findViewById<View>(R.id.privacy_policy).throttleClick {
            WebViewActivity.start(this@SettingsActivity, "https://www.app-site.example/privacy.html")
        }
        // 用户协议
        findViewById<View>(R.id.server_policy).throttleClick {
            WebViewActivity.start(this@SettingsActivity, "https://www.app-site.example/user.html")
        }
        if (SerialConfig.adFlag == 1) {
            AdUtil.requestFeedsAd(this, findViewById(R.id.feed_container))
        }
    }

    private fun setupSwitchListeners() {
        val sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // 读取开关状态
        val isControlFloatVisible = sharedPreferences.getBoolean(KEY_CONTROL_FLOAT_VISIBLE, true)
        val isInfoFloatVisible = sharedPreferences.getBoolean(KEY_INFO_FLOAT_VISIBLE, true)
        val isNetworkCaptureEnabled = sharedPreferences.getBoolean(KEY_NETWORK_CAPTURE, false)
        // 1. 控制悬浮窗显示切换
        val switchControlFloat = findViewById<View>(R.id.switchControlFloat)
        // The tag is the only record of the current state that toggleSwitch reads, so it has to be
        // set before the first click.
        switchControlFloat?.tag = isControlFloatVisible
        updateSwitchUI(switchControlFloat, isControlFloatVisible)
        switchControlFloat.setOnClickListener {
            val newState = toggleSwitch(it)
            // 保存状态
            sharedPreferences.edit().putBoolean(KEY_CONTROL_FLOAT_VISIBLE, newState).apply()
            // 发送广播通知悬浮窗
            sendFloatWindowBroadcast(KEY_CONTROL_FLOAT_VISIBLE, newState)
        }
        // 2. 信息悬浮窗显示切换
        val switchInfoFloat = findViewById<View>(R.id.switchInfoFloat)
        switchInfoFloat?.tag = isInfoFloatVisible
        updateSwitchUI(switchInfoFloat, isInfoFloatVisible)
        switchInfoFloat.setOnClickListener {
            val newState = toggleSwitch(it)
            sharedPreferences.edit().putBoolean(KEY_INFO_FLOAT_VISIBLE, newState).apply()
            sendFloatWindowBroadcast(KEY_INFO_FLOAT_VISIBLE, newState)
        }
        // 3. 网络抓取功能开关
        val switchNetworkCapture = findViewById<View>(R.id.switchNetworkCapture)
        switchNetworkCapture?.tag = isNetworkCaptureEnabled
        updateSwitchUI(switchNetworkCapture, isNetworkCaptureEnabled)
        switchNetworkCapture.setOnClickListener {
            val newState = toggleSwitch(it)
            // This switch is only persisted; code that depends on it has to read the preference
            // itself.
            sharedPreferences.edit().putBoolean(KEY_NETWORK_CAPTURE, newState).apply()
            // 仅保存状态，不发送广播
        }
    }

    private fun toggleSwitch(switchView: View): Boolean {
        // A missing or non-Boolean tag counts as off, so the first click turns it on. Example: tag
        // true gives newState false, which draws the off background and moves the thumb to the
        // start.
        val currentState = (switchView.tag as? Boolean) ?: false
        val newState = !currentState
        switchView.tag = newState
        updateSwitchUI(switchView, newState)
        return newState
    }

    private fun updateSwitchUI(switchView: View, isOn: Boolean) {
        // 更新背景
        switchView.setBackgroundResource(
            if (isOn) R.drawable.switch_on_background
            else R.drawable.switch_off_background
        )
        // 更新thumb位置
        val thumb = when (switchView.id) {
            R.id.switchControlFloat -> switchView.findViewById<View>(R.id.switchThumbControl)
            R.id.switchInfoFloat -> switchView.findViewById<View>(R.id.switchThumbInfo)
            R.id.switchNetworkCapture -> switchView.findViewById<View>(R.id.switchThumbNetwork)
            else -> null
        }
        thumb?.let {
            // The cast requires the thumb's parent to be a RelativeLayout; any other parent throws
            // ClassCastException.
            val layoutParams = it.layoutParams as RelativeLayout.LayoutParams
            if (isOn) {
                // 向右移
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                // The opposite rule has to be removed, because with both start and end alignment
                // the thumb would stretch across the whole track.
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                // 向左移
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            }
            // Assigning the params back is what makes the view lay out again with the new rule.
            it.layoutParams = layoutParams
        }
    }

    private fun sendFloatWindowBroadcast(key: String, isVisible: Boolean) {
        // 发送广播
        val intent = Intent("com.ixvilia.jinzhuan.FLOAT_WINDOW_VISIBILITY_CHANGED").apply {
            // The extra carries the preference key constant, so a receiver tells the two float
            // windows apart by that string.
            putExtra("key", key)
            putExtra("is_visible", isVisible)
        }
        sendBroadcast(intent)
    }
}
