/*
 * Drives two screens under Robolectric with the ad flag set and every other precondition prepared,
 * so the reward ad is the only thing left to gate the start button and the config screen's
 * actions. It installs a target package and writes the selected app and one saved config into
 * weak_network_prefs. It also grants overlay permission and pre-approves the VPN. Then it clicks
 * through FirstActivity and ConfigActivity and checks that nothing opened, finished or returned a
 * result.
 */
package com.ixvilia.jinzhuan

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl

/** With ads on, the stand-in never delivers a reward ad, so the actions it gates stay closed. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Test
    fun rewardGatedActionsStayClosed() {
        val app = RuntimeEnvironment.getApplication()
        // Set before either activity is built in this test.
        SerialConfig.adFlag = 1
        val target = "com.example.target"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = target; applicationInfo = ApplicationInfo().apply { packageName = target }
        })
        shadowOf(app.packageManager).setApplicationIcon(target, ColorDrawable(Color.GREEN))
        // commit writes synchronously, so the selection and the config exist before FirstActivity
        // is set up.
        app.getSharedPreferences("weak_network_prefs", 0).edit()
            .putString("selected_app_package", target).putString("selected_app_name", "Target")
            .putInt("config_count", 1).putInt("selected_config_id", 1)
            .putString("config_0", JSONObject().put("id", 1).put("name", "弱网").put("configData", "{}").toString())
            .commit()
        // Overlay permission is granted, and a null prepare result is how VpnService reports
        // consent already given, so neither check can stop the start.
        ShadowSettings.setCanDrawOverlays(true)
        ShadowVpnService.setPrepareResult(null)
        val first = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(first.windowManager).views
        // Window count before the click; the same count afterwards means no floating window was
        // added.
        val before = windows.size
        first.binding.btnStart.performClick()
        // The button keeps its start label after the click.
        assertEquals("开启金砖弱网", first.binding.btnStart.text.toString())
        assertEquals(before, windows.size)
        // Every check before the ad passed: nothing opened to fix a missing step.
        assertNull(shadowOf(first).nextStartedActivity)

        // Opens the saved config by the same id 1 and name that config_0 stores.
        val intent = Intent(app, ConfigActivity::class.java).putExtra(ConfigActivity.KEY_CONFIG_ID, 1)
            .putExtra(ConfigActivity.KEY_CONFIG_NAME_EXTRA, "弱网")
        val config = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
        config.findViewById<View>(R.id.btnConfirm).performClick()
        config.findViewById<View>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Neither confirm nor the confirmed delete finished the screen or set a result.
        assertFalse(config.isFinishing)
        assertNull(shadowOf(config).resultIntent)
    }
}
