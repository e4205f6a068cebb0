package com.ixvilia.jinzhuan.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter as AndroidxFragmentPagerAdapter

/** Pages over a fixed list of fragments, in list order; only the current page is resumed. */
class FragmentPagerAdapter(
    activity: FragmentActivity,
    private val fragments: List<Fragment>
) : AndroidxFragmentPagerAdapter(
    activity.supportFragmentManager,
    AndroidxFragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {

    /**
     * The manager reuses a fragment it already holds for this position, so this is read only when
     * a page is first created.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
