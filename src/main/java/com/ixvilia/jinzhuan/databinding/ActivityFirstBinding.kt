/*
 * A binding for the first screen. Its @JvmStatic bind(View) is the static method EngineActivity
 * finds by reflection and calls with a null receiver; each field is looked up once by id from the
 * inflated root.
 */
package com.ixvilia.jinzhuan.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.ixvilia.jinzhuan.R

/** View binding for activity_first: the start button, the app card and the "..." menu button. */
class ActivityFirstBinding(
    private val rootView: View,
    val btnStart: Button,
    val cardHuawei: LinearLayout,
    val ivMore: ImageView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The lookups feed non-null constructor parameters, so a layout missing any of these ids
         * fails when bind runs.
         */
        @JvmStatic
        fun bind(rootView: View): ActivityFirstBinding = ActivityFirstBinding(
            rootView,
            rootView.findViewById(R.id.btnStart),
            rootView.findViewById(R.id.cardHuawei),
            rootView.findViewById(R.id.ivMore)
        )
    }
}
