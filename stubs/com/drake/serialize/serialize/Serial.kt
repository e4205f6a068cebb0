// Stand-in for com.drake:serialize (liangjingkanji/Serialize, MMKV-backed), which this build's
// registries do not serve: the `serial(default)` property delegate, kept in SharedPreferences instead.
package com.drake.serialize.serialize

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Preferences file holding every serial property, keyed by property name. */
private const val PREFS_NAME = "serial"

/**
 * Persists the property under its own name; [default] (Boolean, Int or String) is returned while
 * nothing is stored. Writes are committed at once, so a value survives a restart.
 */
fun <T> serial(default: T): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            val prefs = preferences()
            return when (default) {
                is Boolean -> prefs.getBoolean(property.name, default)
                is Int -> prefs.getInt(property.name, default)
                is String -> prefs.getString(property.name, default)
                else -> throw IllegalArgumentException("Unsupported type for ${property.name}")
            } as T
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val editor = preferences().edit()
            when (value) {
                is Boolean -> editor.putBoolean(property.name, value)
                is Int -> editor.putInt(property.name, value)
                is String -> editor.putString(property.name, value)
                else -> throw IllegalArgumentException("Unsupported type for ${property.name}")
            }
            editor.commit()
        }
    }

// The app has no Application subclass to hand out a context, so the running one is looked up.
private fun preferences(): SharedPreferences {
    val application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
            as Application
    return application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
