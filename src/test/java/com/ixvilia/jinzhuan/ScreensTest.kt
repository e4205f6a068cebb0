/*
 * Exercises the app's screens end to end under Robolectric. Tests share state only through the
 * weak_network_prefs file, and Robolectric gives each test a fresh application, so values seeded
 * in one test do not leak into the next. The helpers build activities through setup, read the
 * config rows FirstActivity renders into llConfig, and replay a startActivityForResult: they start
 * the requested screen, let the test act on it, and feed its result code and intent back.
 */
package com.ixvilia.jinzhuan

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixvilia.jinzhuan.mine.AboutUsActivity
import com.ixvilia.jinzhuan.mine.ContactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * A getter rather than a stored value, so each access returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun prefs() = app.getSharedPreferences("weak_network_prefs", Activity.MODE_PRIVATE)
    /**
     * A given intent is used as is, so extras from a recorded request reach the screen; without
     * one, a bare explicit intent is built.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /**
     * Each direct child of llConfig is one config row, in display order.
     */
    private fun rows(first: FirstActivity): List<View> =
        first.findViewById<LinearLayout>(R.id.llConfig).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun names(first: FirstActivity) = rows(first).map { it.findViewById<TextView>(R.id.tvConfigName).text.toString() }

    /** Runs the activity the click asked a result from, lets [act] finish it, and feeds the result back. */
    private fun <T : Activity> roundTrip(first: FirstActivity, cls: Class<T>, act: (T) -> Unit) {
        // Takes the next recorded for-result request; if the click started nothing it is null, and
        // the test fails on the next line.
        val request = shadowOf(first).nextStartedActivityForResult
        assertEquals(cls.name, request.intent.component!!.className)
        val screen = start(cls, request.intent)
        act(screen)
        // Passing the original request intent lets the shadow match it to its pending request code
        // before calling onActivityResult.
        shadowOf(first).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun restartedFirstActivityListsSavedConfigs() {
        // configData is a JSON string nested inside the outer JSON, so config(1, …) stores
        // configData as the escaped text {"upDelay":1}.
        val config = { id: Int, name: String -> """{"id":$id,"name":"$name","configData":"{\"upDelay\":$id}"}""" }
        prefs().edit().putInt("config_count", 2)
            .putString("config_0", config(1, "地铁")).putString("config_1", config(2, "电梯")).commit()
        // Rows come out in stored index order, config_0 then config_1.
        assertEquals(listOf("地铁", "电梯"), names(start(FirstActivity::class.java)))
    }

    @Test
    fun pickedAppShowsOnCard() {
        val pm = shadowOf(app.packageManager)
        // One activity with a MAIN/LAUNCHER filter is registered below, so AppListActivity's query
        // finds this package.
        val game = ComponentName("com.example.game", "com.example.game.Main")
        pm.installPackage(PackageInfo().apply {
            packageName = game.packageName
            applicationInfo = ApplicationInfo().apply { packageName = game.packageName; nonLocalizedLabel = "游戏" }
        })
        pm.setApplicationIcon(game.packageName, ColorDrawable(Color.GREEN))
        pm.addActivityIfNotPresent(game)
        pm.addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val first = start(FirstActivity::class.java)
        first.binding.cardHuawei.performClick()
        roundTrip(first, AppListActivity::class.java) { list ->
            val lv = list.findViewById<ListView>(android.R.id.list)
            // The row is found by label because other launchable packages, such as this app's own
            // launcher entry, can be listed as well.
            val row = (0 until lv.adapter.count).first {
                lv.adapter.getView(it, null, lv).findViewById<TextView>(R.id.appName).text == "游戏"
            }
            // A null view with the row position; AppListActivity's listener reads only the
            // position.
            lv.performItemClick(null, row, 0)
        }
        assertEquals("游戏", first.findViewById<TextView>(R.id.tvAppName).text.toString())
        // The pick is persisted as well as shown on the card.
        assertEquals("com.example.game", prefs().getString("selected_app_package", null))
    }

    @Test
    fun moreMenuOpensSettings() {
        val first = start(FirstActivity::class.java)
        first.binding.ivMore.performClick()
        // The menu is a PopupWindow, and the shadow application tracks the latest one shown.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.llSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsEntriesOpenTheirScreens() {
        val settings = start(SettingsActivity::class.java)
        // Each click's started intent is read right after that click, so the list order matches
        // the id order.
        val opened = listOf(R.id.about_version, R.id.mine_message, R.id.privacy_policy, R.id.server_policy).map {
            settings.findViewById<View>(it).performClick()
            shadowOf(settings).nextStartedActivity
        }
        assertEquals(listOf(AboutUsActivity::class.java, ContactActivity::class.java, WebViewActivity::class.java,
            WebViewActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        @Suppress("UNCHECKED_CAST")
        val screens = opened.map { start(Class.forName(it.component!!.className) as Class<Activity>, it) }
        // The privacy entry is the third id, so screens[2] holds its WebView.
        assertEquals("https://www.app-site.example/privacy.html",
            shadowOf(screens[2].findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun settingsSwitchesFlipAndPersist() {
        val switches = mapOf(R.id.switchControlFloat to "control_float_visible",
            R.id.switchInfoFloat to "info_float_visible", R.id.switchNetworkCapture to "network_capture")
        val settings = start(SettingsActivity::class.java)
        // One click per switch. mapOf keeps insertion order, so keys, pref names and flipped
        // values line up.
        switches.keys.forEach { settings.findViewById<View>(it).performClick() }
        // Defaults are on, on, off: one tap each stores the opposite.
        val flipped = listOf(false, false, true)
        // Only the three switch keys are compared, so any other stored preference is ignored.
        assertEquals(switches.values.zip(flipped).toMap(), prefs().all.filterKeys { it in switches.values })
        val reopened = start(SettingsActivity::class.java)
        // Each switch's state is read from its view tag after a fresh start, which shows it was
        // reloaded from prefs.
        assertEquals(flipped, switches.keys.map { reopened.findViewById<View>(it).tag })
    }

    @Test
    fun mainShowsThreeTabsAndChangesTab() {
        val main = start(MainActivity::class.java)
        assertEquals(3, main.binding.ctLayout.tabCount)
        assertEquals(3, main.binding.vp2.adapter!!.count)
        // changeTab(2) has to move both the pager and the tab bar to the third tab.
        main.changeTab(2)
        assertEquals(2, main.binding.vp2.currentItem)
        assertEquals(2, main.binding.ctLayout.currentTab)
    }

    @Test
    fun mainLeavesOnSecondBackWithinTwoSeconds() {
        val main = start(MainActivity::class.java)
        // Only a key-down event is dispatched for each press.
        val back = { main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        // The first press shows the hint toast and keeps the task in front.
        back()
        assertEquals(app.getString(R.string.click_again_return_desktop), ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(main).isTaskMovedToBack)
        // No clock time passes between the two presses, so the second lands inside the two-second
        // window; the task moves to back and the activity does not finish.
        back()
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)
    }

    @Test
    fun configIsSavedEditedAndDeleted() {
        val first = start(FirstActivity::class.java)
        // The new-config view requests a ConfigActivity result, and roundTrip feeds it back so the
        // new row appears.
        first.findViewById<View>(R.id.tvNewConfig).performClick()
        roundTrip(first, ConfigActivity::class.java) { config ->
            config.findViewById<EditText>(R.id.etName).setText("地铁")
            config.findViewById<View>(R.id.itemUpDelay).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            // The value typed into the parameter dialog is written back to the row by btnSave.
            dialog.findViewById<EditText>(R.id.etValue).setText("120")
            dialog.findViewById<View>(R.id.btnSave).performClick()
            config.findViewById<View>(R.id.btnConfirm).performClick()
        }
        assertEquals(listOf("地铁"), names(first))
        // Only the up delay was set, so the down delay shows 0.
        assertEquals("上行延时: 120ms, 下行延时: 0ms",
            rows(first)[0].findViewById<TextView>(R.id.tvConfigDesc).text.toString())

        rows(first)[0].findViewById<View>(R.id.ivEdit).performClick()
        roundTrip(first, ConfigActivity::class.java) { config ->
            assertEquals("地铁", config.findViewById<EditText>(R.id.etName).text.toString())
            assertEquals("120", (config.findViewById<ViewGroup>(R.id.itemUpDelay).getChildAt(1) as TextView).text)
            config.findViewById<View>(R.id.btnDelete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Drains pending main-looper tasks before the result is read back.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The deleted config no longer has a row.
        assertEquals(emptyList<String>(), names(first))
    }

    @Test
    fun paramDialogClampsToMaxAndKeepsOldValueOnBadInput() {
        val config = start(ConfigActivity::class.java)
        val row = config.findViewById<ViewGroup>(R.id.itemDownRandomLoss)
        // Each call opens the dialog afresh, types the input, saves, and returns the text of the
        // row's value view, child 1.
        fun edit(input: String): CharSequence {
            row.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.etValue).setText(input)
            dialog.findViewById<View>(R.id.btnSave).performClick()
            return (row.getChildAt(1) as TextView).text
        }
        // 250 is clamped to 100. The next two inputs are not numbers, so the 100 stays.
        assertEquals("100", edit("250"))
        assertEquals("100", edit("x"))
        assertEquals("100", edit(""))
    }

    @Test
    fun configWithoutNameIsRefused() {
        val config = start(ConfigActivity::class.java)
        // Confirming with an empty name shows a toast and leaves the screen open.
        config.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("请输入配置名称", ShadowToast.getTextOfLatestToast())
        assertFalse(config.isFinishing)
    }
}
