/*
 * Lets the user create or edit a network-degradation config made of thirteen integer parameters
 * (upload and download delay, jitter, bandwidth, random loss, continuous pass/drop counts, and a
 * protocol value), then returns it to the caller as a JSON string in the activity result. In
 * onCreate, the intent extras are read, parseConfigData fills the fields from the JSON, and
 * initView binds one row per parameter. parseConfigData must run before initView, because each row
 * shows its field's current value. Tapping a row opens showEditDialog. The clamped value comes
 * back through a callback that updates the row text, paramValueMap and the field (via
 * updateParamValue). saveConfig serializes the fields with the same keys parseConfigData reads,
 * while deleteConfig returns only the id with action "delete".
 */
package com.ixvilia.jinzhuan

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.ixvilia.jinzhuan.ad.AdUtil
import org.json.JSONObject

class ConfigActivity : AppCompatActivity() {

    // 参数值，由传入的配置数据加载
    private var upDelay = 0
    private var upDelayShake = 0
    private var upBandwidth = 0
    private var upRandomLoss = 0
    private var upContinuousLoss = 0
    private var upContinuousLossPacket = 0
    private var downDelay = 0
    private var downDelayShake = 0
    private var downBandwidth = 0
    private var downRandomLoss = 0
    private var downContinuousLoss = 0
    private var downContinuousLossPacket = 0
    /**
     * Defaults to 3 both here and in parseConfigData's optInt fallback, and 3 is also the largest
     * value the edit dialog allows for the protocol row.
     */
    private var networkProtocol = 3

    /**
     * -1 marks a new config: the title reads "新建配置", the delete button is hidden, and
     * getConfigNameFromData returns an empty name.
     */
    private var configId: Int = -1
    /**
     * packageName and appName are never shown or edited here; saveConfig copies them unchanged
     * into the result intent.
     */
    private var packageName: String? = null
    private var appName: String? = null
    private var configData: String? = null
    
    // 存储参数值的映射
    private val paramValueMap = mutableMapOf<Int, String>()

    companion object {
        // Read only by getConfigNameFromData, which looks up a saved config's name by id.
        private const val PREFS_NAME = "weak_network_prefs"
        private const val TAG = "ConfigActivity"

        // 参数常量
        const val KEY_CONFIG_ID = "config_id"
        // Written only into the save result. Incoming names are read through KEY_CONFIG_NAME_EXTRA
        // instead.
        const val KEY_CONFIG_NAME = "config_name"
        const val KEY_PACKAGE_NAME = "package_name"
        const val KEY_APP_NAME = "app_name"
        const val KEY_CONFIG_DATA = "config_data"
        // start never puts this extra, so an activity opened through start always falls through to
        // the SharedPreferences lookup in getConfigNameFromData.
        const val KEY_CONFIG_NAME_EXTRA = "config_name_extra"

        // 启动Activity的入口
        @JvmStatic
        fun start(
            context: Context,
            configId: Int = -1,
            packageName: String? = null,
            appName: String? = null,
            configData: String? = null
        ) {
            // Every argument has a default, so start(context) alone opens an empty new config with
            // configId -1 and null package, app name and data.
            val intent = Intent(context, ConfigActivity::class.java).apply {
                putExtra(KEY_CONFIG_ID, configId)
                putExtra(KEY_PACKAGE_NAME, packageName)
                putExtra(KEY_APP_NAME, appName)
                putExtra(KEY_CONFIG_DATA, configData)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        statusBarColor(ContextCompat.getColor(this, R.color.yellow))
        darkMode(true)

        // 获取传递参数
        configId = intent.getIntExtra(KEY_CONFIG_ID, -1)
        packageName = intent.getStringExtra(KEY_PACKAGE_NAME)
        appName = intent.getStringExtra(KEY_APP_NAME)
        configData = intent.getStringExtra(KEY_CONFIG_DATA)
        
        Log.d(TAG, "收到参数 - configId: $configId, packageName: $packageName, appName: $appName")
        // Logs the whole JSON string so that parse failures in parseConfigData can be matched to
        // their input.
        Log.d(TAG, "收到的 configData: $configData")

        // 解析配置数据
        parseConfigData()

        // 初始化界面
        try {
            // Runs after parseConfigData has filled the fields. Any exception here, such as a
            // missing btnDelete view, only raises a toast, and the screen stays open.
            initView()
        } catch (e: Exception) {
            Toast.makeText(this, "初始化视图失败: ${e.message}", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * A null configData leaves every field at its declared default. Malformed JSON throws in the
     * JSONObject constructor before any field is assigned, so all fields also keep their defaults.
     * optInt returns the fallback when a key is missing or not convertible, and accepts numeric
     * strings such as "12".
     */
    private fun parseConfigData() {
        try {
            configData?.let {
                val json = JSONObject(it)
                upDelay = json.optInt("upDelay", 0)
                upDelayShake = json.optInt("upDelayShake", 0)
                upBandwidth = json.optInt("upBandwidth", 0)
                upRandomLoss = json.optInt("upRandomLoss", 0)
                upContinuousLoss = json.optInt("upContinuousLoss", 0)
                upContinuousLossPacket = json.optInt("upContinuousLossPacket", 0)
                downDelay = json.optInt("downDelay", 0)
                downDelayShake = json.optInt("downDelayShake", 0)
                downBandwidth = json.optInt("downBandwidth", 0)
                downRandomLoss = json.optInt("downRandomLoss", 0)
                downContinuousLoss = json.optInt("downContinuousLoss", 0)
                downContinuousLossPacket = json.optInt("downContinuousLossPacket", 0)
                networkProtocol = json.optInt("networkProtocol", 3)
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析配置数据失败", e)
        }
    }


    /**
     * Each row's title string is later passed to getMaxValueForParam, so changing a title can
     * change that parameter's allowed range.
     */
    private fun initView() {
        // 设置标题
        findViewById<TextView>(R.id.tvTitle)?.text = if (configId == -1) "新建配置" else "编辑配置"

        // 返回按钮
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            finish()
        }

        // 设置配置名称
        val etName = findViewById<EditText>(R.id.etName)
        // Must come after configId is read in onCreate, because the lookup branches on it.
        val configName = getConfigNameFromData()
        etName?.setText(configName)

        // 设置所有参数项
        setupParamItem(R.id.itemUpDelay, "上行延时", upDelay.toString())
        setupParamItem(R.id.itemUpDelayShake, "上行延时抖动", upDelayShake.toString())
        setupParamItem(R.id.itemUpBandwidth, "上行带宽", upBandwidth.toString())
        setupParamItem(R.id.itemUpRandomLoss, "上行随机丢包(0 - 100)", upRandomLoss.toString())
        setupParamItem(R.id.itemUpContinuousLoss, "上行连续丢包(放行)", upContinuousLoss.toString())
        setupParamItem(R.id.itemUpContinuousLossPacket, "上行连续丢包(丢包)", upContinuousLossPacket.toString())
        setupParamItem(R.id.itemDownDelay, "下行延时", downDelay.toString())
        setupParamItem(R.id.itemDownDelayShake, "下行延时抖动", downDelayShake.toString())
        setupParamItem(R.id.itemDownBandwidth, "下行带宽", downBandwidth.toString())
        setupParamItem(R.id.itemDownRandomLoss, "下行随机丢包(0 - 100)", downRandomLoss.toString())
        setupParamItem(R.id.itemDownContinuousLoss, "下行连续丢包(放行)", downContinuousLoss.toString())
        setupParamItem(R.id.itemDownContinuousLossPacket, "下行连续丢包(丢包)", downContinuousLossPacket.toString())
        setupParamItem(R.id.itemNetworkProtocol, "弱网控制协议", networkProtocol.toString())

        // 确认按钮
        findViewById<View>(R.id.btnConfirm)?.setOnClickListener {
            saveConfig()
        }

        // 删除按钮（仅在编辑模式下显示）
        val btnDelete = findViewById<Button>(R.id.btnDelete)
        // The delete button is shown only when editing an existing config. Its click goes through
        // a confirmation dialog instead of deleting straight away.
        if (configId != -1) {
            btnDelete.visibility = View.VISIBLE
            btnDelete.setOnClickListener {
                // 直接使用confirmDelete方法显示确认对话框
                confirmDelete()
            }
        } else {
            btnDelete.visibility = View.GONE
        }
    }

    /**
     * The row must be a LinearLayout whose first child is the title TextView and whose second
     * child is the value TextView. The value is stored in paramValueMap before the child checks,
     * so a malformed row still has an entry but no click listener.
     */
    private fun setupParamItem(itemId: Int, title: String, value: String) {
        try {
            val layout = findViewById<LinearLayout>(itemId)
            if (layout == null) {
                Log.e(TAG, "找不到视图: $itemId, $title")
                return
            }
            
            // 将初始值存入map
            paramValueMap[itemId] = value
            
            // 检查是否有足够的子视图
            if (layout.childCount < 2) {
                Log.e(TAG, "参数项视图中子视图数量不足: $title")
                return
            }
            
            val tvTitle = layout.getChildAt(0) as? TextView
            val tvValue = layout.getChildAt(1) as? TextView
            
            if (tvTitle == null || tvValue == null) {
                Log.e(TAG, "参数项视图中找不到必要的子视图: $title")
                return
            }

            tvTitle.text = title
            tvValue.text = value

            // The listener reads paramValueMap at click time rather than the original value
            // argument, so a reopened dialog starts from the last saved edit.
            layout.setOnClickListener {
                // 记录点击的参数项
                Log.d(TAG, "点击参数项: $title")
                // 取当前值，缺失时默认为0
                val curValue = paramValueMap[itemId] ?: "0"
                // The callback keeps three copies in step: the row text, the cached string, and
                // the integer field that saveConfig writes.
                showEditDialog(title, curValue) { newValue ->
                    tvValue.text = newValue
                    paramValueMap[itemId] = newValue
                    
                    // 更新对应的参数值
                    updateParamValue(itemId, newValue)
                }
            }
        } catch (e: Exception) {
            // 捕获任何异常，并记录详细信息
            Log.e(TAG, "设置参数项内部错误: $title", e)
            e.printStackTrace()
        }
    }

    /**
     * Results are delivered only through the callback. It is never called on cancel, and it is
     * called once per successful save.
     */
    private fun showEditDialog(title: String, currentValue: String, callback: (String) -> Unit) {
        try {
            // 日志记录当前值
            Log.d(TAG, "显示编辑对话框: $title, 当前值: $currentValue")
            
            // 创建自定义对话框
            val dialog = Dialog(this, R.style.CustomDialogTheme)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            
            // 使用自定义布局
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_param_edit, null)
            dialog.setContentView(view)
            
            // 设置标题
            val tvDialogTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
            // The same title selects the maximum in getMaxValueForParam. That maximum sets both
            // the digit-length filter and the clamp applied on save. For example, a delay row has
            // max 1000, which allows 4 digits, so "9999" can be typed and is then clamped to 1000.
            tvDialogTitle?.text = title
            
            // 获取输入框
            val etValue = view.findViewById<EditText>(R.id.etValue)
            
            // 安全地解析现有值
            val initialValue = currentValue.toIntOrNull() ?: 0
            
            // 设置初始值
            etValue?.setText(initialValue.toString())
            
            // 将光标移至末尾
            etValue?.setSelection(etValue.text.length)
            
            // 获取焦点
            etValue?.requestFocus()
            
            // 获取此参数的最大值
            val maxValue = getMaxValueForParam(title)
            
            // 添加输入限制，确保输入长度不超过最大值的位数
            etValue?.filters = arrayOf(InputFilter.LengthFilter(maxValue.toString().length))
            
            // 限制输入类型为数字
            etValue?.inputType = android.text.InputType.TYPE_CLASS_NUMBER
            
            // 取消按钮
            val btnCancel = view.findViewById<TextView>(R.id.btnCancel)
            btnCancel?.setOnClickListener {
                dialog.dismiss()
            }
            
            // 保存按钮
            val btnSave = view.findViewById<TextView>(R.id.btnSave)
            btnSave?.setOnClickListener {
                // An empty field gives "", whose toIntOrNull is null, so the value falls back to
                // initialValue, the parsed starting value (0 if that was not a number).
                val newValueStr = etValue?.text?.toString() ?: currentValue
                val newIntValue = newValueStr.toIntOrNull() ?: initialValue
                
                // 安全范围检查，确保值在有效范围内
                val safeValue = when {
                    // Because the length filter allows as many digits as the maximum has, values
                    // above the maximum can be typed and are cut here. For example, bandwidth max
                    // 10000 allows 5 digits, so 99999 becomes 10000, and the protocol row (max 3,
                    // one digit) turns 9 into 3.
                    newIntValue < 0 -> 0
                    newIntValue > maxValue -> maxValue
                    else -> newIntValue
                }
                
                // The callback runs before dismiss, so the row and fields are already updated when
                // the dialog closes.
                callback(safeValue.toString())
                dialog.dismiss()
            }
            
            // 调整对话框尺寸和位置
            val window = dialog.window
            // Widens the dialog to full width and asks for the soft keyboard, because the input
            // field already requested focus.
            if (window != null) {
                val layoutParams = window.attributes
                layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                layoutParams.gravity = android.view.Gravity.CENTER
                window.attributes = layoutParams
                
                // 弹出键盘
                window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
            
            dialog.show()
        } catch (e: Exception) {
            // 全面捕获所有异常，并返回安全的默认值
            Log.e(TAG, "显示编辑对话框失败: $title", e)
            // On any failure while building the dialog, the unchanged value is passed to the
            // callback, which rewrites the same value into the row, map and field.
            e.printStackTrace()
            
            // 确保至少回调一个有效值
            callback(currentValue)
        }
    }
    
    // 根据参数名称获取对应的最大值
    private fun getMaxValueForParam(paramName: String): Int {
        // The branches are checked top to bottom on substrings of the row title. "上行延时抖动" contains
        // "延时" and gets 1000, "下行带宽" gets 10000, "上行随机丢包(0 - 100)" gets 100, "上行连续丢包(放行)" gets
        // 1000, and "弱网控制协议" gets 3.
        return when {
            paramName.contains("延时") -> 1000  // 所有延时相关参数的最大值为1000
            paramName.contains("带宽") -> 10000 // 带宽参数最大值为10000
            paramName.contains("随机丢包") -> 100 // 随机丢包最大值为100
            paramName.contains("连续丢包") -> 1000 // 连续丢包最大值为1000
            paramName.contains("协议") -> 3 // 协议最大值为3 (0-3)
            else -> 1000 // 默认最大值
        }
    }

    // 辅助方法：更新特定参数值
    private fun updateParamValue(itemId: Int, value: String) {
        // This is the only path by which an edited value reaches the fields that saveConfig
        // serializes. A non-numeric string becomes 0, and an unrecognised view id changes no
        // field.
        val intValue = value.toIntOrNull() ?: 0
        
        // 根据 itemId 更新对应的全局参数
        when (itemId) {
            R.id.itemUpDelay -> upDelay = intValue
            R.id.itemUpDelayShake -> upDelayShake = intValue
            R.id.itemUpBandwidth -> upBandwidth = intValue
            R.id.itemUpRandomLoss -> upRandomLoss = intValue
            R.id.itemUpContinuousLoss -> upContinuousLoss = intValue
            R.id.itemUpContinuousLossPacket -> upContinuousLossPacket = intValue
            R.id.itemDownDelay -> downDelay = intValue
            R.id.itemDownDelayShake -> downDelayShake = intValue
            R.id.itemDownBandwidth -> downBandwidth = intValue
            R.id.itemDownRandomLoss -> downRandomLoss = intValue
            R.id.itemDownContinuousLoss -> downContinuousLoss = intValue
            R.id.itemDownContinuousLossPacket -> downContinuousLossPacket = intValue
            R.id.itemNetworkProtocol -> networkProtocol = intValue
            else -> Log.e(TAG, "未知的参数项ID: $itemId")
        }
        
        Log.d(TAG, "更新参数值: itemId=$itemId, value=$value")
    }

    private fun saveConfig() {
        // Returns silently if the name field is missing from the layout.
        val etName = findViewById<EditText>(R.id.etName) ?: return
        val configName = etName.text.toString()
        
        // Only an empty name is rejected. A name made only of spaces passes this check.
        if (configName.isEmpty()) {
            Toast.makeText(this, "请输入配置名称", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 创建配置数据对象
        val configDataJson = JSONObject()
        // Uses exactly the keys parseConfigData reads, so a saved result fed back through start
        // reproduces the same values.
        configDataJson.put("upDelay", upDelay)
        configDataJson.put("upDelayShake", upDelayShake)
        configDataJson.put("upBandwidth", upBandwidth)
        configDataJson.put("upRandomLoss", upRandomLoss)
        configDataJson.put("upContinuousLoss", upContinuousLoss)
        configDataJson.put("upContinuousLossPacket", upContinuousLossPacket)
        configDataJson.put("downDelay", downDelay)
        configDataJson.put("downDelayShake", downDelayShake)
        configDataJson.put("downBandwidth", downBandwidth)
        configDataJson.put("downRandomLoss", downRandomLoss)
        configDataJson.put("downContinuousLoss", downContinuousLoss)
        configDataJson.put("downContinuousLossPacket", downContinuousLossPacket)
        configDataJson.put("networkProtocol", networkProtocol)

        // With adFlag 1, the result is set only after AdUtil reports success. Otherwise it is
        // returned immediately with the same extras.
        if (SerialConfig.adFlag == 1){
            AdUtil.requestRewardAd(this, object : AdUtil.AdListener {
                override fun onSuccess() {

                    // 创建结果Intent
                    val resultIntent = Intent().apply {
                        putExtra(KEY_CONFIG_ID, configId)
                        putExtra(KEY_CONFIG_NAME, configName)
                        putExtra(KEY_PACKAGE_NAME, packageName)
                        putExtra(KEY_APP_NAME, appName)
                        putExtra(KEY_CONFIG_DATA, configDataJson.toString())
                    }

                    // The config id is returned as received, -1 for a new config.
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }

                // Nothing is returned on failure, so the activity stays open with the edits intact
                // and the user can press confirm again.
                override fun onFailure() {
                    // 广告失败时不做处理
                }
            })
        } else {

            // 创建结果Intent
            val resultIntent = Intent().apply {
                putExtra(KEY_CONFIG_ID, configId)
                putExtra(KEY_CONFIG_NAME, configName)
                putExtra(KEY_PACKAGE_NAME, packageName)
                putExtra(KEY_APP_NAME, appName)
                putExtra(KEY_CONFIG_DATA, configDataJson.toString())
            }

            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
    
    // 确认删除方法，显示确认对话框
    private fun confirmDelete() {
        // The negative button has no listener, so cancelling only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("删除配置")
            .setMessage("确定要删除此配置吗？")
            .setPositiveButton("删除") { _, _ ->
                if (SerialConfig.adFlag == 1){
                    // Deletion follows the same rule as saving: with adFlag 1 it happens only
                    // after AdUtil calls onSuccess.
                    AdUtil.requestRewardAd(this, object : AdUtil.AdListener {
                        override fun onSuccess() {
                            deleteConfig()
                        }

                        override fun onFailure() {
                            // 广告失败时不做处理
                        }
                    })
                } else {
                    deleteConfig()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    // 删除方法，只有确认后才会执行
    private fun deleteConfig() {
        // A delete result carries only the "action" marker and the id. It has no name or data
        // extras, so the receiver has to check "action" before reading config fields.
        val resultIntent = Intent().apply {
            putExtra("action", "delete")
            putExtra(KEY_CONFIG_ID, configId)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    // 从数据中获取配置名称
    private fun getConfigNameFromData(): String {
        // 优先使用明确传递的配置名称
        val nameExtra = intent.getStringExtra(KEY_CONFIG_NAME_EXTRA)
        // A non-empty explicit name wins. Otherwise, for an existing id, stored entries config_0
        // through config_{count-1} are scanned for a JSON object whose "id" matches.
        if (!nameExtra.isNullOrEmpty()) {
            return nameExtra
        }
        
        // 如果没有明确的名称但有配置ID，尝试从SharedPreferences中查找
        try {
            if (configId != -1) {
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                val count = prefs.getInt("config_count", 0)
                
                for (i in 0 until count) {
                    val configData = prefs.getString("config_$i", null)
                    if (configData != null) {
                        try {
                            val json = JSONObject(configData)
                            // getInt and getString throw on a missing key. That exception is
                            // caught for each entry, so one broken entry does not stop the scan.
                            if (json.getInt("id") == configId) {
                                return json.getString("name")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析配置数据失败", e)
                        }
                    }
                }
                
                // 如果找不到配置，使用默认名称
                return "配置 #$configId"
            }
            
            // 新配置默认为空
            return ""
        } catch (e: Exception) {
            Log.e(TAG, "获取配置名称失败", e)
            // Reached only if reading SharedPreferences itself throws. If the scan simply finds no
            // match, the name is "配置 #" plus the id, e.g. "配置 #5" for id 5.
            return "未命名配置"
        }
    }
}
