/*
 * Runs a network-delay session for one chosen app from a single screen. It keeps a list of delay
 * configurations and the chosen target app in shared preferences and shows the configurations as
 * tappable rows. On start it checks overlay and VPN permission, then adds two draggable overlay
 * windows and launches the target app. The control overlay's play button makes
 * VpnSessionController start, pause or resume the session, while a one-second timer refreshes the
 * delay shown in the info overlay from WeakNetworkVpnService state. Results from the app picker,
 * the config editor and both permission screens return through onActivityResult, which either
 * updates the list or re-enters the start path.
 */
package com.ixvilia.jinzhuan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.ixvilia.jinzhuan.ad.AdUtil
import com.ixvilia.jinzhuan.base.EngineActivity
import com.ixvilia.jinzhuan.base.throttleClick
import com.ixvilia.jinzhuan.databinding.ActivityFirstBinding
import com.ixvilia.jinzhuan.network.VpnSessionController
import com.ixvilia.jinzhuan.network.WeakNetworkPhase
import com.ixvilia.jinzhuan.network.WeakNetworkVpnService

import org.json.JSONObject

/**
 * All state lives in the fields at the bottom. configList and selectedConfigId mirror the
 * preferences written by saveConfigList and saveSelectedConfigId. Each overlay view is non-null
 * only while it is added to the window manager.
 */
class FirstActivity : EngineActivity<ActivityFirstBinding>(R.layout.activity_first) {

    /**
     * Order matters here. The selected id and the config list load before loadSelectedApp, because
     * that call goes through updateCardHuawei into updateSelectedConfigApp, which looks up the
     * selected entry in configList. windowManager is set first because every overlay method uses
     * it.
     */
    override fun initData() {
        // 初始化WindowManager
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // 加载保存的选中配置ID
        loadSelectedConfigId()

        // 加载配置列表
        loadConfigList()

        // 加载保存的应用信息
        loadSelectedApp()

        // 加载悬浮窗显隐状态
        loadFloatWindowVisibility()

        // 注册广播接收器
        registerFloatWindowReceiver()
    }

    override fun initView() {
        statusBarColor(ContextCompat.getColor(this, R.color.yellow))
        darkMode(true)

        // 点击"开启金砖弱网"按钮
        binding.btnStart.throttleClick {
            // One button toggles both ways. startWeakNetwork and stopWeakNetwork flip
            // isWeakNetworkRunning and set the button text to match, so the text always reflects
            // which branch the next tap takes.
            if (!isWeakNetworkRunning) {
                // 检查各项配置状态
                checkAndStartWeakNetwork()
            } else {
                // 停止金砖弱网
                stopWeakNetwork()
            }
        }

        // 点击应用卡片，进入应用选择页面
        binding.cardHuawei.setOnClickListener {
            val intent = Intent(this, AppListActivity::class.java)
            // The picked app comes back under REQUEST_APP_SELECT in onActivityResult as
            // package_name and app_name extras.
            startActivityForResult(intent, REQUEST_APP_SELECT)
        }

        // 点击"..."按钮，显示更多菜单
        binding.ivMore.setOnClickListener {
            showMoreMenu(it)
        }

        // 点击"新增配置"项
        val tvNewConfig = binding.root.findViewById<View>(R.id.tvNewConfig)
        tvNewConfig?.setOnClickListener {
            try {
                val intent = Intent(this, ConfigActivity::class.java)
                // Opening the editor with no config_id extra is the add path. The result then
                // carries no config_id, which onActivityResult reads as -1 and appends as a new
                // entry with a fresh id.
                startActivityForResult(intent, REQUEST_CONFIG)
            } catch (e: Exception) {
                Toast.makeText(this, "打开配置页面失败: ${e.message}", Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        }

        // 初始化配置列表显示
        initConfigList()

        //初始化App选择
        initAppCard()

        // 如果广告开关为1，显示信息流广告
        if (SerialConfig.adFlag == 1) {
            AdUtil.requestFeedsAd(this, findViewById(R.id.feed_container))
        }
    }

    /**
     * Shows the saved app without touching the config list, unlike updateCardHuawei. If the
     * package no longer resolves, getApplicationIcon throws and the card falls back to the default
     * label and launcher icon. The stored preferences are left as they are.
     */
    private fun initAppCard() {
        val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val packageName = sp.getString("selected_app_package", null)
        val appName = sp.getString("selected_app_name", null)

        // 找到卡片中的 TextView 和 ImageView
        val tvAppName = binding.root.findViewById<TextView>(R.id.tvAppName)
        val ivAppIcon = binding.root.findViewById<ImageView>(R.id.ivAppIcon)

        // 如果存储中有应用信息，进行展示
        if (packageName != null && appName != null) {
            try {
                val appIcon = packageManager.getApplicationIcon(packageName)

                // 设置图标和名称
                ivAppIcon?.setImageDrawable(appIcon)
                tvAppName?.text = appName
            } catch (e: Exception) {
                e.printStackTrace()

                // 如果出现异常（比如应用已卸载），显示默认状态
                tvAppName?.text = "选择应用"
                ivAppIcon?.setImageResource(R.mipmap.ic_launcher) // 使用默认图标
            }
        } else {
            // 初始状态，显示默认状态
            tvAppName?.text = "选择应用"
            ivAppIcon?.setImageResource(R.mipmap.ic_launcher) // 使用默认图标
        }
    }

    /**
     * 检查并启动金砖弱网
     */
    private fun checkAndStartWeakNetwork() {
        // Checks run in a fixed order: app, then any config, then a selected config. Each failed
        // check opens the screen that fixes it, so a user with neither an app nor a config is sent
        // to the app picker first.
        val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val packageName = sp.getString("selected_app_package", null)
        val appName = sp.getString("selected_app_name", null)
        val hasSelectedApp = packageName != null && appName != null
        val hasConfigurations = configList.isNotEmpty()
        // Only the -1 value is tested here. startWeakNetwork checks again whether the id still
        // matches a list entry.
        val hasSelectedConfig = selectedConfigId != -1
        if (!hasSelectedApp) {
            Toast.makeText(this, "请先选择一个应用", Toast.LENGTH_SHORT).show()
            // 点击cardHuawei进入选择应用页面
            binding.cardHuawei.performClick()
            return
        }
        if (!hasConfigurations) {
            Toast.makeText(this, "请先新增一个配置", Toast.LENGTH_SHORT).show()
            // 点击tvNewConfig进入新增配置页面
            val tvNewConfig = binding.root.findViewById<View>(R.id.tvNewConfig)
            tvNewConfig?.performClick()
            return
        }
        if (!hasSelectedConfig) {
            Toast.makeText(this, "请选择一个配置", Toast.LENGTH_SHORT).show()
            // 弹出配置选择对话框
            showConfigSelectionDialog()
            return
        }
        startWeakNetwork()
    }

    /**
     * 加载保存的选中配置ID
     */
    private fun loadSelectedConfigId() {
        // -1 is returned when the key was never written, which means nothing is selected.
        selectedConfigId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getInt(KEY_SELECTED_CONFIG_ID, -1)
    }

    /**
     * 保存选中的配置ID
     */
    private fun saveSelectedConfigId(configId: Int) {
        // Memory and preferences change together, so lookups by selectedConfigId in this run and
        // the value loaded at the next launch agree.
        selectedConfigId = configId
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putInt(KEY_SELECTED_CONFIG_ID, configId)
            .apply()
    }

    /**
     * 加载配置列表
     */
    private fun loadConfigList() {
        // Clearing first keeps a reload from duplicating entries. The layout is config_count, then
        // config_0 up to config_{count-1}, each a JSON object. A missing or malformed entry is
        // skipped by the inner catch without dropping the others, and a missing count gives an
        // empty list.
        configList.clear()
        try {
            val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val size = sp.getInt("config_count", 0)
            for (i in 0 until size) {
                val configJson = sp.getString("config_$i", null)
                if (configJson != null) {
                    try {
                        val configObj = JSONObject(configJson)
                        val id = configObj.getInt("id")
                        val name = configObj.getString("name")
                        // optString with a null fallback turns an absent key into null, which
                        // matches saveConfigList leaving null app fields out.
                        val packageName = configObj.optString("packageName", null)
                        val appName = configObj.optString("appName", null)
                        val configData = configObj.getString("configData")
                        configList.add(ConfigItem(id, name, packageName, appName, configData))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 保存配置列表
     */
    private fun saveConfigList() {
        try {
            val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val editor = sp.edit()
            // Every index is rewritten from 0; for example, two entries write config_count=2,
            // config_0 and config_1. When the list has shrunk, old keys at or above the new count
            // stay in the file, but loadConfigList never reads them because it stops at
            // config_count.
            editor.putInt("config_count", configList.size)
            for (i in 0 until configList.size) {
                val config = configList[i]
                val configObj = JSONObject()
                configObj.put("id", config.id)
                configObj.put("name", config.name)
                config.packageName?.let { configObj.put("packageName", it) }
                config.appName?.let { configObj.put("appName", it) }
                configObj.put("configData", config.configData)
                editor.putString("config_$i", configObj.toString())
            }
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 显示配置选择对话框
     */
    private fun showConfigSelectionDialog() {
        if (configList.isEmpty()) {
            Toast.makeText(this, "没有可用的配置", Toast.LENGTH_SHORT).show()
            return
        }
        // Dialog items follow configList order, so the which index maps straight to
        // configList[which].
        val configNames = configList.map { it.name }.toTypedArray()
        AlertDialog.Builder(this).setTitle("选择配置").setItems(configNames) { _, which ->
            val selectedConfig = configList[which]
            // Picking an entry persists the choice and continues straight into startWeakNetwork,
            // which finishes the start flow begun in checkAndStartWeakNetwork.
            saveSelectedConfigId(selectedConfig.id)
            showSelectedConfig(selectedConfig)

            startWeakNetwork()
        }.setNegativeButton("取消", null).show()
    }

    /**
     * 显示选中的配置
     */
    private fun showSelectedConfig(config: ConfigItem) {
        Toast.makeText(this, "已选择配置: ${config.name}", Toast.LENGTH_SHORT).show()
    }

    /**
     * 启动金砖弱网
     */
    private fun startWeakNetwork() {
        // Each missing permission opens its system screen and returns here. onActivityResult then
        // calls this method again, so the chain resumes at the next check. Example: overlay
        // settings, then REQUEST_OVERLAY_PERMISSION back here, then VPN consent, then
        // REQUEST_VPN_PERMISSION back here, then the setup below.
        if (!checkOverlayPermission()) {
            requestOverlayPermission()
            return
        }
        // VPN consent is asked the same way; onActivityResult with REQUEST_VPN_PERMISSION calls this
        // method again.
        VpnService.prepare(this)?.let {
            startActivityForResult(it, REQUEST_VPN_PERMISSION)
            return
        }


        // With the ad flag at 1, the setup runs only inside the reward-ad onSuccess callback.
        // Otherwise the same steps run at once in the else branch, so both branches hold identical
        // logic.
        if (SerialConfig.adFlag == 1) {
            AdUtil.requestRewardAd(this, object : AdUtil.AdListener {
                override fun onSuccess() {
                    // 检查是否已选择应用和配置
                    val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    // The app and config are looked up again inside the callback. A selection that
                    // changed while the ad was on screen is therefore the one used.
                    val packageName = sp.getString("selected_app_package", null)
                    val appName = sp.getString("selected_app_name", null)

                    if (packageName == null || appName == null) {
                        Toast.makeText(this@FirstActivity, "请先选择一个应用", Toast.LENGTH_SHORT).show()
                        // 点击cardHuawei进入选择应用页面
                        binding.cardHuawei.performClick()
                        return
                    }

                    val selectedConfig = configList.find { it.id == selectedConfigId }
                    if (selectedConfig == null) {
                        Toast.makeText(this@FirstActivity, "请先选择一个配置", Toast.LENGTH_SHORT).show()
                        showConfigSelectionDialog()
                        return
                    }

                    // 更新配置中的应用信息
                    val updatedConfig = if (selectedConfig.packageName != packageName || selectedConfig.appName != appName) {
                        selectedConfig.copy(packageName = packageName, appName = appName)
                    } else {
                        selectedConfig
                    }

                    // 更新配置列表
                    val index = configList.indexOfFirst { it.id == selectedConfigId }
                    if (index != -1 && updatedConfig != selectedConfig) {
                        configList[index] = updatedConfig
                        saveConfigList()
                    }

                    // Each overlay appears only if its visibility flag allows it. The VPN session
                    // is not started here: VpnSessionController.start is reached from the control
                    // overlay's play button, through togglePlayState and applySelectedConfig.
                    if (isControlFloatVisible) {
                        showControlFloatWindow()
                    }
                    if (isInfoFloatVisible) {
                        showInfoFloatWindow(updatedConfig)
                    }
                    startDelayUpdates()

                    // Once this is set, the button handler in initView routes the next tap to
                    // stopWeakNetwork.
                    isWeakNetworkRunning = true
                    binding.btnStart.text = "停止金砖弱网"

                    // 启动目标应用
                    try {
                        // getLaunchIntentForPackage gives null for a package with no launcher
                        // activity, which produces the "cannot start" toast. An exception produces
                        // the "failed" toast, and in every case the running state set above stays.
                        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                        if (launchIntent != null) {
                            Toast.makeText(this@FirstActivity, "已开启金砖弱网，正在启动$appName", Toast.LENGTH_SHORT).show()
                            startActivity(launchIntent)
                        } else {
                            Toast.makeText(this@FirstActivity, "已开启金砖弱网，但无法启动$appName", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this@FirstActivity, "已开启金砖弱网，但启动${appName}失败", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure() {

                }

            })
        } else {
            // 检查是否已选择应用和配置
            val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            // Same steps as onSuccess above: recheck the app and config, bind the app into the
            // config, show the overlays, start the timer, mark running and launch the target.
            val packageName = sp.getString("selected_app_package", null)
            val appName = sp.getString("selected_app_name", null)

            if (packageName == null || appName == null) {
                Toast.makeText(this@FirstActivity, "请先选择一个应用", Toast.LENGTH_SHORT).show()
                // 点击cardHuawei进入选择应用页面
                binding.cardHuawei.performClick()
                return
            }

            val selectedConfig = configList.find { it.id == selectedConfigId }
            if (selectedConfig == null) {
                Toast.makeText(this@FirstActivity, "请先选择一个配置", Toast.LENGTH_SHORT).show()
                showConfigSelectionDialog()
                return
            }

            // 更新配置中的应用信息
            val updatedConfig = if (selectedConfig.packageName != packageName || selectedConfig.appName != appName) {
                selectedConfig.copy(packageName = packageName, appName = appName)
            } else {
                selectedConfig
            }

            // 更新配置列表
            val index = configList.indexOfFirst { it.id == selectedConfigId }
            if (index != -1 && updatedConfig != selectedConfig) {
                configList[index] = updatedConfig
                saveConfigList()
            }

            if (isControlFloatVisible) {
                showControlFloatWindow()
            }
            if (isInfoFloatVisible) {
                showInfoFloatWindow(updatedConfig)
            }
            startDelayUpdates()

            isWeakNetworkRunning = true
            binding.btnStart.text = "停止金砖弱网"

            // 启动目标应用
            try {
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    Toast.makeText(this@FirstActivity, "已开启金砖弱网，正在启动$appName", Toast.LENGTH_SHORT).show()
                    startActivity(launchIntent)
                } else {
                    Toast.makeText(this@FirstActivity, "已开启金砖弱网，但无法启动$appName", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@FirstActivity, "已开启金砖弱网，但启动${appName}失败", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * 停止金砖弱网
     */
    private fun stopWeakNetwork() {
        // Undoes the start path in one place. The session is stopped rather than paused, the timer
        // is cancelled and both overlays are removed, so the next start builds fresh windows with
        // play off.
        VpnSessionController.stop(this)
        stopDelayUpdates()
        removeControlFloatWindow()
        removeInfoFloatWindow()
        isWeakNetworkRunning = false
        binding.btnStart.text = "开启金砖弱网"
        Toast.makeText(this, "已停止金砖弱网", Toast.LENGTH_SHORT).show()
    }

    /**
     * 开始定时更新延时
     */
    private fun startDelayUpdates() {
        // Cancelling any earlier timer first keeps at most one updater running, even if start is
        // called twice without a stop.
        stopDelayUpdates()

        // A fixed period with a delay of 0 runs the first update at once and then every 1000 ms
        // until cancel(). The timer keeps its own thread alive until then, so every path that ends
        // the session calls stopDelayUpdates.
        delayUpdateTimer = java.util.Timer().apply {
            schedule(object : java.util.TimerTask() {
                override fun run() {
                    // Runs on the timer's background thread. Every second this replaces delayMs
                    // with the service's measured down delay while a session runs, otherwise with
                    // a random value from 10 to 49 inclusive. The TextView is only touched inside
                    // the main-looper post.
                    val state = WeakNetworkVpnService.currentState()
                    delayMs = state.downDelayMs.takeIf { state.phase == WeakNetworkPhase.RUNNING }
                        ?: kotlin.random.Random.nextInt(10, 50)
                    Handler(Looper.getMainLooper()).post {
                        infoFloatView?.let { view ->
                            val tvDelay = view.findViewById<TextView>(R.id.tvDelay)
                            tvDelay?.text = "${delayMs}ms"
                        }
                    }
                }
            }, 0L, 1000L) // 每秒更新一次延时
        }
    }

    /**
     * 停止定时更新延时
     */
    private fun stopDelayUpdates() {
        // cancel() stops future runs, but a run already executing can still post once. That post
        // reads infoFloatView when it runs, so after the overlay is removed it changes nothing.
        delayUpdateTimer?.cancel()
        delayUpdateTimer = null
    }

    /**
     * 检查悬浮窗权限
     */
    private fun checkOverlayPermission(): Boolean {
        // Overlay permission is a runtime setting only from API 23. Below that it comes with the
        // manifest, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this)
        } else {
            true
        }
    }

    /**
     * 请求悬浮窗权限
     */
    private fun requestOverlayPermission() {
        // The package: URI opens this app's own entry on the overlay settings screen. Below API 23
        // nothing is launched, and checkOverlayPermission returns true there anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION)
        }
    }

    /**
     * 显示控制悬浮窗（控制窗口）
     */
    private fun showControlFloatWindow() {
        // This guard stops the window from being added twice when both startWeakNetwork and the
        // visibility broadcast ask for it.
        if (controlFloatView != null) return

        val inflater = LayoutInflater.from(this)
        controlFloatView = inflater.inflate(R.layout.float_window_control, null)

        // 初始化播放/暂停按钮
        val ivPlayPause = controlFloatView?.findViewById<ImageView>(R.id.ivPlayPause)
        ivPlayPause?.setOnClickListener {
            // Each button keeps its on/off state in its view tag, and a missing or non-Boolean tag
            // counts as false. A tap passes the flipped value on, so the first tap on play passes
            // true.
            val currentState = it.getTag() as? Boolean ?: false
            togglePlayState(!currentState)
        }

        // 初始化收起/展开按钮
        val ivExpand = controlFloatView?.findViewById<ImageView>(R.id.ivExpand)
        ivExpand?.setOnClickListener {
            val currentState = it.getTag() as? Boolean ?: false
            toggleExpandState(!currentState)
        }

        // 设置初始状态
        ivPlayPause?.setTag(false)
        ivExpand?.setTag(true)
        ivPlayPause?.setImageResource(R.drawable.ic_play)
        ivExpand?.setImageResource(R.drawable.ic_expand)

        // 设置悬浮窗参数
        controlParams = WindowManager.LayoutParams().apply {
            // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from API 26, and
            // TYPE_PHONE covers older versions. FLAG_NOT_FOCUSABLE leaves key input with the app
            // underneath.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.TRANSLUCENT
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            // With START|TOP gravity, x and y are pixel offsets from the top-left corner. The
            // window therefore starts at the left edge, 100 px down.
            gravity = Gravity.START or Gravity.TOP
            x = 0
            y = 100
        }

        // 设置触摸监听
        controlFloatView?.findViewById<View>(R.id.rootLayout)?.setOnTouchListener(object : View.OnTouchListener {
            // Per-gesture drag state: the window origin and the raw finger position, both captured
            // on ACTION_DOWN.
            private var initialX: Int = 0
            private var initialY: Int = 0
            private var initialTouchX: Float = 0f
            private var initialTouchY: Float = 0f
            private var lastAction: Int = 0

            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Raw screen coordinates are used because the view moves during the drag,
                        // which would shift view-relative coordinates under the finger.
                        initialX = controlParams?.x ?: 0
                        initialY = controlParams?.y ?: 0
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        lastAction = event.action
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A gesture counts as a tap only if no ACTION_MOVE followed the DOWN and
                        // the finger ended within 5 px on both axes. Any move event, however
                        // small, sets lastAction to MOVE and turns the gesture into a drag.
                        val dx = Math.abs(event.rawX - initialTouchX)
                        val dy = Math.abs(event.rawY - initialTouchY)

                        if (dx < 5 && dy < 5 && lastAction != MotionEvent.ACTION_MOVE) {
                            v?.performClick()
                        }
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - initialTouchX
                        val dy = event.rawY - initialTouchY

                        controlParams?.let {
                            // The new position is the start position plus the finger's travel.
                            // Example: a window at (0,100) with the finger moving from (50,300) to
                            // (80,360) lands at (30,160).
                            it.x = (initialX + dx).toInt()
                            it.y = (initialY + dy).toInt()
                            try {
                                windowManager.updateViewLayout(controlFloatView, it)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        lastAction = event.action
                        return true
                    }
                }
                return false
            }
        })

        try {
            windowManager.addView(controlFloatView, controlParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 切换展开/收起状态
     */
    private fun toggleExpandState(isExpanded: Boolean) {
        // 更新控制窗口的展开按钮图标
        val ivExpand = controlFloatView?.findViewById<ImageView>(R.id.ivExpand)
        // Expanded shows tvInfo in the control overlay and the config line in the info overlay,
        // and collapsed hides both. If either overlay is absent, the ?. calls skip it.
        ivExpand?.setTag(isExpanded)
        ivExpand?.setImageResource(if (isExpanded) R.drawable.ic_expand else R.drawable.ic_collapse)

        // 更新控制窗口中的信息显示
        val tvInfoInControl = controlFloatView?.findViewById<TextView>(R.id.tvInfo)
        tvInfoInControl?.visibility = if (isExpanded) View.VISIBLE else View.GONE

        // 同步更新信息悬浮窗中的配置名称显示
        val tvBottomInfo = infoFloatView?.findViewById<TextView>(R.id.tvBottomInfo)
        tvBottomInfo?.visibility = if (isExpanded) View.VISIBLE else View.GONE
    }

    /**
     * 切换播放/暂停状态
     */
    private fun togglePlayState(isPlaying: Boolean) {
        // 更新控制窗口的播放/暂停按钮图标
        val ivPlayPause = controlFloatView?.findViewById<ImageView>(R.id.ivPlayPause)
        // The tag is updated first so the next tap flips from the new state. The info overlay's
        // status text then follows, and the session is started, resumed or paused to match.
        ivPlayPause?.setTag(isPlaying)
        ivPlayPause?.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)

        // 同步更新信息悬浮窗中的状态文字
        val tvStatus = infoFloatView?.findViewById<TextView>(R.id.tvStatus)
        if (isPlaying) {
            tvStatus?.text = "生效中"
            tvStatus?.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light))
        } else {
            tvStatus?.text = "不生效"
            tvStatus?.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
        }

        if (isPlaying) {
            applySelectedConfig()
        } else {
            stopApplyingConfig()
        }
    }

    /**
     * 应用选中的配置
     */
    private fun applySelectedConfig() {
        // Returns with no session change when selectedConfigId matches no entry.
        val config = configList.find { it.id == selectedConfigId } ?: return

        try {
            // 解析JSON配置
            val configJson = JSONObject(config.configData)

            // 获取上行延时和下行延时
            val upDelay = configJson.optInt("upDelay", 0)      // 上行延时
            // Missing keys read as 0. Example: {"upDelay":100,"downDelay":200} sets delayMs to 200
            // and shows "200ms". The timer then replaces that value every second.
            val downDelay = configJson.optInt("downDelay", 0)  // 下行延时

            // 更新信息悬浮窗中的延时显示（显示下行延时）
            delayMs = downDelay
            val tvDelay = infoFloatView?.findViewById<TextView>(R.id.tvDelay)
            tvDelay?.text = "${delayMs}ms"

            // 输出配置信息到日志
            android.util.Log.d("WeakNetwork", "应用配置: ${config.name}, 上行延时: $upDelay ms, 下行延时: $downDelay ms")

            // A paused session resumes; otherwise a new one starts for the config's target app.
            if (WeakNetworkVpnService.currentState().phase == WeakNetworkPhase.PAUSED) {
                VpnSessionController.resume(this)
            } else {
                // The network_capture preference is passed as the capture flag and is false when
                // never set. The ?: return exits without starting when the config has no package
                // or app name.
                val capture = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("network_capture", false)
                VpnSessionController.start(this, config.packageName ?: return, config.appName ?: return, config.configData, capture)
            }

        } catch (e: Exception) {
            android.util.Log.e("WeakNetwork", "应用配置失败", e)
        }
    }

    /**
     * 停止应用配置
     */
    private fun stopApplyingConfig() {
        android.util.Log.d("WeakNetwork", "停止应用配置")
        // Pausing rather than stopping lets the next play tap take the PAUSED branch in
        // applySelectedConfig and resume the same session. Only stopWeakNetwork ends it.
        VpnSessionController.pause(this)
    }

    /**
     * 显示信息悬浮窗（信息展示窗口）
     */
    private fun showInfoFloatWindow(config: ConfigItem) {
        // Same single-instance guard as the control overlay.
        if (infoFloatView != null) return

        val inflater = LayoutInflater.from(this)
        infoFloatView = inflater.inflate(R.layout.float_window_info, null)

        // 初始化信息悬浮窗内容
        val tvAppName = infoFloatView?.findViewById<TextView>(R.id.tvAppName)
        val tvStatus = infoFloatView?.findViewById<TextView>(R.id.tvStatus)
        val tvDelay = infoFloatView?.findViewById<TextView>(R.id.tvDelay)
        val tvBottomInfo = infoFloatView?.findViewById<TextView>(R.id.tvBottomInfo)

        // 设置应用名称
        tvAppName?.text = config.appName ?: "未选择应用"

        // 设置初始状态为不生效
        tvStatus?.text = "不生效"
        tvStatus?.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))

        // 设置初始延时
        tvDelay?.text = "${delayMs}ms"

        // 设置配置信息
        tvBottomInfo?.text = "配置: ${config.name}"
        tvBottomInfo?.visibility = View.VISIBLE

        // 设置悬浮窗参数
        infoParams = WindowManager.LayoutParams().apply {
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.TRANSLUCENT
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.START or Gravity.TOP
            // x places the window 300 px left of the right screen edge; for example, a 1080 px
            // wide display gives x = 780.
            x = resources.displayMetrics.widthPixels - 300
            y = 100
        }

        // 设置触摸监听
        infoFloatView?.findViewById<View>(R.id.rootLayout)?.setOnTouchListener(object : View.OnTouchListener {
            // Same drag-and-tap handling as the control overlay, reading and writing infoParams
            // and moving infoFloatView.
            private var initialX: Int = 0
            private var initialY: Int = 0
            private var initialTouchX: Float = 0f
            private var initialTouchY: Float = 0f
            private var lastAction: Int = 0

            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = infoParams?.x ?: 0
                        initialY = infoParams?.y ?: 0
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        lastAction = event.action
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        val dx = Math.abs(event.rawX - initialTouchX)
                        val dy = Math.abs(event.rawY - initialTouchY)

                        if (dx < 5 && dy < 5 && lastAction != MotionEvent.ACTION_MOVE) {
                            v?.performClick()
                        }
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - initialTouchX
                        val dy = event.rawY - initialTouchY

                        infoParams?.let {
                            it.x = (initialX + dx).toInt()
                            it.y = (initialY + dy).toInt()
                            try {
                                windowManager.updateViewLayout(infoFloatView, it)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        lastAction = event.action
                        return true
                    }
                }
                return false
            }
        })

        try {
            windowManager.addView(infoFloatView, infoParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 移除控制悬浮窗
     */
    private fun removeControlFloatWindow() {
        // The fields are cleared only after removeView succeeds. If removal throws, they keep
        // their values.
        if (controlFloatView != null) {
            try {
                windowManager.removeView(controlFloatView)
                controlFloatView = null
                controlParams = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 移除信息悬浮窗
     */
    private fun removeInfoFloatWindow() {
        if (infoFloatView != null) {
            try {
                windowManager.removeView(infoFloatView)
                infoFloatView = null
                infoParams = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * 显示"更多"弹窗菜单
     */
    private fun showMoreMenu(anchorView: View) {
        try {
            val popWindowView = LayoutInflater.from(this).inflate(R.layout.popup_menu_more, null)

            // 创建PopupWindow
            val popupWindow = PopupWindow(
                popWindowView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                true
            )

            // 设置阴影和透明背景
            popupWindow.elevation = 10f
            // The popup was created focusable, so a touch outside it or the back key closes it.
            // showAsDropDown below places it under the anchor, shifted 200 raw pixels left, so the
            // visible shift varies with screen density.
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


            // 计算要向左移动的距离（像素值）
            val offsetX = 200 // 往左移动200像素

            // 显示在anchorView下方，向左偏移
            popupWindow.showAsDropDown(anchorView, -offsetX, 0)

            // 设置菜单项点击事件
            val llSettings = popWindowView.findViewById<LinearLayout>(R.id.llSettings)
            // These listeners are attached after the popup is shown, which is enough because they
            // only need to exist before a tap. Logout and exit behave the same: both dismiss and
            // finish this activity.
            val llLogout = popWindowView.findViewById<LinearLayout>(R.id.llLogout)
            val llExit = popWindowView.findViewById<LinearLayout>(R.id.llExit)

            llSettings?.setOnClickListener {
                SettingsActivity.start(this)
                popupWindow.dismiss()
            }

            llLogout?.setOnClickListener {
                popupWindow.dismiss()
                finish()
            }

            llExit?.setOnClickListener {
                popupWindow.dismiss()
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "显示菜单失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 初始化配置列表
     */
    private fun initConfigList() {
        // Rebuilds every row from configList, so it must run after any change to the list. Each
        // row's tag holds its ConfigItem, which highlightSelectedConfig matches against the
        // selected id.
        val llConfig = binding.root.findViewById<LinearLayout>(R.id.llConfig)
        llConfig?.let { config ->
            config.removeAllViews()
            configList.forEach { configItem ->
                addConfigItemView(config, configItem)
            }
            highlightSelectedConfig()
        }
    }

    /**
     * 高亮显示选中的配置
     */
    private fun highlightSelectedConfig() {
        // With nothing selected, the rows keep their current backgrounds. When a match is found,
        // the info overlay's bottom line is also renamed, so tapping a row during a session
        // updates that label.
        if (selectedConfigId == -1) return

        val llConfig = binding.root.findViewById<LinearLayout>(R.id.llConfig)
        llConfig?.let { config ->
            for (i in 0 until config.childCount) {
                val view = config.getChildAt(i)
                val tag = view.tag
                if (tag is ConfigItem) {
                    if (tag.id == selectedConfigId) {
                        // 找到选中的配置项，设置高亮背景
                        view.setBackgroundResource(R.drawable.bg_selected_item)
                        // 更新信息悬浮窗
                        infoFloatView?.findViewById<TextView>(R.id.tvBottomInfo)?.text = "配置: ${tag.name}"
                    } else {
                        // 取消其他配置项的高亮
                        view.setBackgroundResource(android.R.color.transparent)
                    }
                }
            }
        }
    }

    /**
     * 添加配置项视图
     */
    private fun addConfigItemView(parent: LinearLayout, config: ConfigItem) {
        try {
            // Inflating with the parent and false takes layout params from the LinearLayout
            // without attaching the view yet; addView below attaches it.
            val configView = LayoutInflater.from(this).inflate(R.layout.item_config, parent, false)
            // 保存配置项数据到视图tag
            configView.tag = config

            // 设置配置名称
            val tvConfigName = configView.findViewById<TextView>(R.id.tvConfigName)
            tvConfigName?.text = config.name

            // 设置配置描述（从configData中提取信息）
            val tvConfigDesc = configView.findViewById<TextView>(R.id.tvConfigDesc)
            val desc = getConfigDescription(config.configData)
            tvConfigDesc?.text = desc

            // 设置点击事件
            configView.setOnClickListener {
                // 选中该配置
                saveSelectedConfigId(config.id)
                // Selecting a row only saves the id, re-highlights and shows a toast. No
                // VpnSessionController method is called.
                highlightSelectedConfig()
                showSelectedConfig(config)
            }

            // 设置编辑按钮点击事件
            val ivEdit = configView.findViewById<ImageView>(R.id.ivEdit)
            ivEdit?.setOnClickListener {
                // The captured config is the item from when the row was built. initConfigList
                // rebuilds the rows after every list change, so the item matches the current list.
                editConfig(config)
            }

            parent.addView(configView)

            // 如果这是选中的配置，应用高亮样式
            if (config.id == selectedConfigId) {
                // The highlight is applied during the build because initConfigList calls
                // highlightSelectedConfig only after all rows exist.
                configView.setBackgroundResource(R.drawable.bg_selected_item)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 编辑配置项
     */
    private fun editConfig(config: ConfigItem) {
        try {
            val intent = Intent(this, ConfigActivity::class.java)
            // 传递配置信息到ConfigActivity
            intent.putExtra("config_id", config.id)
            intent.putExtra("package_name", config.packageName)
            intent.putExtra("app_name", config.appName)
            intent.putExtra("config_data", config.configData)
            intent.putExtra("config_name_extra", config.name)
            startActivityForResult(intent, REQUEST_CONFIG)
        } catch (e: Exception) {
            Toast.makeText(this, "打开配置页面失败: ${e.message}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * 获取配置描述
     */
    private fun getConfigDescription(configData: String): String {
        // Example: {"upDelay":50} gives "上行延时: 50ms, 下行延时: 0ms", and text that is not JSON gives
        // "无详细信息".
        return try {
            val configJson = JSONObject(configData)
            val upDelay = configJson.optInt("upDelay", 0)
            val downDelay = configJson.optInt("downDelay", 0)
            "上行延时: ${upDelay}ms, 下行延时: ${downDelay}ms"
        } catch (e: Exception) {
            "无详细信息"
        }
    }

    /**
     * 处理活动返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_APP_SELECT -> {
                if (resultCode == RESULT_OK && data != null) {
                    val packageName = data.getStringExtra("package_name")
                    val appName = data.getStringExtra("app_name")
                    // Both extras can be null; updateCardHuawei then does nothing.
                    updateCardHuawei(packageName, appName)
                }
            }
            REQUEST_CONFIG -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // 检查是否是删除操作
                        val action = data.getStringExtra("action")
                        if (action == "delete") {
                            val configId = data.getIntExtra("config_id", -1)
                            if (configId != -1) {
                                // 删除配置
                                configList.removeIf { it.id == configId }
                                // Deleting the selected config resets the selection to -1, so
                                // later checks ask the user to choose again.
                                if (configId == selectedConfigId) {
                                    saveSelectedConfigId(-1)
                                }
                                saveConfigList()
                                initConfigList()
                                Toast.makeText(this, "配置已删除", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            val configId = data.getIntExtra("config_id", -1)
                            val configName = data.getStringExtra("config_name") ?: "未命名配置"
                            val packageName = data.getStringExtra("package_name")
                            val appName = data.getStringExtra("app_name")
                            // A missing name or data falls back to "未命名配置" or "{}". The "{}"
                            // fallback reads as 0 ms for both delays.
                            val configJson = data.getStringExtra("config_data") ?: "{}"

                            if (configId != -1) {
                                // 更新现有配置
                                val index = configList.indexOfFirst { it.id == configId }
                                // An id that is no longer in the list changes nothing, but the
                                // list is still saved and the toast still shows.
                                if (index != -1) {
                                    configList[index] = ConfigItem(configId, configName, packageName, appName, configJson)
                                }
                            } else {
                                // 新增配置
                                val newId = if (configList.isEmpty()) 1 else configList.maxOf { it.id } + 1
                                val newConfig = ConfigItem(newId, configName, packageName, appName, configJson)
                                configList.add(newConfig)
                                // 如果是第一个配置，自动选中
                                if (configList.size == 1) {
                                    saveSelectedConfigId(newId)
                                }
                            }

                            saveConfigList()
                            initConfigList()
                            Toast.makeText(this, "配置已保存: $configName", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            REQUEST_OVERLAY_PERMISSION -> {
                // 悬浮窗权限请求返回
                if (checkOverlayPermission()) {
                    startWeakNetwork()
                } else {
                    Toast.makeText(this, "需要悬浮窗权限才能开启金砖弱网", Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_VPN_PERMISSION -> {
                if (resultCode == RESULT_OK) {
                    // Once consent is granted, VpnService.prepare returns null on re-entry, so
                    // startWeakNetwork moves past the VPN step.
                    startWeakNetwork()
                } else {
                    Toast.makeText(this, "需要VPN权限才能开启金砖弱网", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * 更新cardHuawei的内容
     */
    private fun updateCardHuawei(packageName: String?, appName: String?) {
        if (packageName != null && appName != null) {
            try {
                // getApplicationIcon throws for a package that is not installed. In that case
                // nothing is saved, the config stays unchanged and a toast shows the error.
                val appIcon = packageManager.getApplicationIcon(packageName)

                val ivAppIcon = binding.root.findViewById<ImageView>(R.id.ivAppIcon)
                val tvAppName = binding.root.findViewById<TextView>(R.id.tvAppName)

                ivAppIcon?.setImageDrawable(appIcon)
                tvAppName?.text = appName

                // 保存到SharedPreferences
                saveSelectedApp(packageName, appName)
                // 同时更新当前选中的配置中的应用信息
                updateSelectedConfigApp(packageName, appName)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "更新应用信息失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 保存选中的应用信息
     */
    private fun saveSelectedApp(packageName: String?, appName: String?) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString("selected_app_package", packageName)
            .putString("selected_app_name", appName)
            .apply()
    }

    /**
     * 更新当前选中的配置中的应用信息
     */
    private fun updateSelectedConfigApp(packageName: String?, appName: String?) {
        // The chosen app is bound into the selected config, and the rows are rebuilt to match.
        // With no selection, only the app preferences change.
        if (selectedConfigId != -1) {
            val index = configList.indexOfFirst { it.id == selectedConfigId }
            if (index != -1) {
                val oldConfig = configList[index]
                val updatedConfig = oldConfig.copy(
                    packageName = packageName,
                    appName = appName
                )
                configList[index] = updatedConfig
                saveConfigList()
                // 更新配置列表显示
                initConfigList()
            }
        }
    }

    /**
     * 加载保存的应用信息
     */
    private fun loadSelectedApp() {
        val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val packageName = sp.getString("selected_app_package", null)
        val appName = sp.getString("selected_app_name", null)

        // Going through updateCardHuawei re-saves the same values on every launch and rewrites the
        // selected config's app fields when they differ.
        if (packageName != null && appName != null) {
            updateCardHuawei(packageName, appName)
        }
    }

    /**
     * 加载悬浮窗显隐状态
     */
    private fun loadFloatWindowVisibility() {
        val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Both overlays default to visible until a setting or broadcast stores false.
        isControlFloatVisible = sp.getBoolean(KEY_CONTROL_FLOAT_VISIBLE, true)
        isInfoFloatVisible = sp.getBoolean(KEY_INFO_FLOAT_VISIBLE, true)
    }

    /**
     * 注册悬浮窗状态变化广播接收器
     */
    private fun registerFloatWindowReceiver() {
        val filter = IntentFilter("com.ixvilia.jinzhuan.FLOAT_WINDOW_VISIBILITY_CHANGED")
        // Registered in initData and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        registerReceiver(floatWindowReceiver, filter)
    }

    /**
     * 悬浮窗状态变化广播接收器
     */
    private val floatWindowReceiver = object : BroadcastReceiver() {
        // This property is initialized when the activity object is constructed, so it already
        // exists when initData registers it.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val action = it.action
                if (action == "com.ixvilia.jinzhuan.FLOAT_WINDOW_VISIBILITY_CHANGED") {
                    // A broadcast without a key is ignored, and a missing is_visible counts as
                    // visible. The flag is always stored, but the overlay changes at once only
                    // while a session runs.
                    val key = it.getStringExtra("key") ?: return
                    val isVisible = it.getBooleanExtra("is_visible", true)

                    if (key == KEY_CONTROL_FLOAT_VISIBLE) {
                        isControlFloatVisible = isVisible
                        updateControlFloatVisibility()
                    } else if (key == KEY_INFO_FLOAT_VISIBLE) {
                        isInfoFloatVisible = isVisible
                        updateInfoFloatVisibility()
                    }
                }
            }
        }
    }

    /**
     * 更新控制悬浮窗的显隐状态
     */
    private fun updateControlFloatVisibility() {
        // When no session runs, only the flag changes, and startWeakNetwork applies it at the next
        // start.
        if (isWeakNetworkRunning) {
            if (isControlFloatVisible && controlFloatView == null) {
                showControlFloatWindow()
            } else if (!isControlFloatVisible && controlFloatView != null) {
                removeControlFloatWindow()
            }
        }
    }

    /**
     * 更新信息悬浮窗的显隐状态
     */
    private fun updateInfoFloatVisibility() {
        if (isWeakNetworkRunning) {
            if (isInfoFloatVisible && infoFloatView == null) {
                // The info overlay needs a config matching selectedConfigId to fill its labels.
                // With none, no window appears.
                val selectedConfig = configList.find { it.id == selectedConfigId }
                if (selectedConfig != null) {
                    showInfoFloatWindow(selectedConfig)
                }
            } else if (!isInfoFloatVisible && infoFloatView != null) {
                removeInfoFloatWindow()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Overlay windows and the timer thread outlive the activity's own views, so both are
        // cleaned up here. No VpnSessionController method is called on destroy.
        stopDelayUpdates()
        removeControlFloatWindow()
        removeInfoFloatWindow()

        // 注销广播接收器
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and the catch absorbs it.
            unregisterReceiver(floatWindowReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val PREFS_NAME = "weak_network_prefs"
        private const val KEY_SELECTED_CONFIG_ID = "selected_config_id"
        private const val KEY_CONTROL_FLOAT_VISIBLE = "control_float_visible"
        private const val KEY_INFO_FLOAT_VISIBLE = "info_float_visible"

        /**
         * These codes tell the four result sources apart in onActivityResult and must stay
         * distinct.
         */
        private const val REQUEST_APP_SELECT = 1001
        private const val REQUEST_CONFIG = 1002
        private const val REQUEST_OVERLAY_PERMISSION = 1003
        private const val REQUEST_VPN_PERMISSION = 1004

        @JvmStatic
        fun start(context: Context) {
            val starter = Intent(context, FirstActivity::class.java)
            context.startActivity(starter)
        }
    }

    // 用于记录弱网运行状态
    private var isWeakNetworkRunning = false
    private var controlFloatView: View? = null
    private var infoFloatView: View? = null
    private var controlParams: WindowManager.LayoutParams? = null
    private var infoParams: WindowManager.LayoutParams? = null
    private var delayUpdateTimer: java.util.Timer? = null
    /**
     * The delay shown before the timer's first tick, or before a config sets it.
     */
    private var delayMs = 23
    private lateinit var windowManager: WindowManager

    // 配置列表
    private val configList = mutableListOf<ConfigItem>()
    /**
     * -1 means no configuration is selected; any other value is matched against ConfigItem.id.
     */
    private var selectedConfigId = -1

    // 显隐状态
    private var isControlFloatVisible = true
    /**
     * loadFloatWindowVisibility replaces both flags from preferences, and floatWindowReceiver
     * updates them at runtime.
     */
    private var isInfoFloatVisible = true

    // 配置项数据类
    data class ConfigItem(
        val id: Int,
        val name: String,
        val packageName: String? = null,
        val appName: String? = null,
        val configData: String
    )
}
