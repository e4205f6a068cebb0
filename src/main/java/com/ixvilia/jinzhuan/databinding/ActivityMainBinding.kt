/*
 * Same shape as the first screen's binding: bind looks up the pager and the tab bar once, and
 * getRoot returns the root it was given.
 */
package com.ixvilia.jinzhuan.databinding

import android.view.View
import androidx.viewbinding.ViewBinding
import com.flyco.tablayout.CommonTabLayout
import com.ixvilia.jinzhuan.R
import com.ixvilia.jinzhuan.base.FixedViewPager

/** View binding for activity_main: the page container and the bottom tab bar. */
class ActivityMainBinding(
    private val rootView: View,
    val vp2: FixedViewPager,
    val ctLayout: CommonTabLayout
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Static, so EngineActivity's reflective bind(View) call can reach it.
         */
        @JvmStatic
        fun bind(rootView: View): ActivityMainBinding = ActivityMainBinding(
            rootView,
            rootView.findViewById(R.id.vp2),
            rootView.findViewById(R.id.ctLayout)
        )
    }
}
