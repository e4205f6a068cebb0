/*
 * Reads channel settings from this app's manifest meta-data. Both getters return null when the key
 * or the meta-data is absent, or when the lookup throws; in that case the error is logged under
 * the tag App.
 */
package com.ixvilia.jinzhuan.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

object ChannelManager {

    /**
     * 获取渠道号
     */
    fun getChannelId(context: Context): String? {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // Bundle.getString also yields null when the value is stored as a non-string, such as
            // a number.
            appInfo.metaData?.getString("channel_id")
        } catch (e: Exception) {
            Log.e("App", "获取 channel_id 失败", e)
            null
        }
    }

    /**
     * 获取渠道名
     */
    fun getChannelName(context: Context): String? {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            appInfo.metaData?.getString("channel_name")
        } catch (e: Exception) {
            Log.e("App", "获取 channel_name 失败", e)
            null
        }
    }
}
