package com.ixvilia.jinzhuan.base

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The main screen's page container. */
class FixedViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs)
