/*
 * Hosts a bottom tab bar and a pager showing three fragments (home, pairing and mine) at matching
 * positions. initView must run before onCreate reaches initBottomTab, because that method reads
 * the lateinit pager and tab layout that initView sets. Selecting a tab moves the pager, and
 * changeTab lets other code drive both. The back key is always consumed: a first press shows a
 * toast, and a second press within two seconds sends the task to the background instead of
 * finishing it.
 */
package com.ixvilia.jinzhuan

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.drake.statusbar.immersive
import com.drake.tooltip.toast
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.ixvilia.jinzhuan.base.EngineActivity
import com.ixvilia.jinzhuan.base.FixedViewPager
import com.ixvilia.jinzhuan.base.FragmentPagerAdapter
import com.ixvilia.jinzhuan.class_.ClassFragment
import com.ixvilia.jinzhuan.databinding.ActivityMainBinding
import com.ixvilia.jinzhuan.homepage.HomePageFragment
import com.ixvilia.jinzhuan.mine.MineFragment

class MainActivity : EngineActivity<ActivityMainBinding>(R.layout.activity_main) {

    private lateinit var mVp2: FixedViewPager
    /**
     * Time of the last back press that showed the toast; it is 0 until the first press, so that
     * press always shows the toast.
     */
    private var mExitTime: Long = 0
    private var mClassFragment: ClassFragment? = null
    private var mHomePageFragment: HomePageFragment? = null
    private var mMineFragment: MineFragment? = null

    /**
     * Index i of the titles and both icon arrays builds tab i, so the icon arrays need at least as
     * many entries as titles or the loop throws.
     */
    private val mTitles = arrayOf("首页", "配对", "我的")
    private val mIconUnselectIds = intArrayOf(
        R.mipmap.tab_clean_unselect,
        R.mipmap.tab_speech_unselect,
        R.mipmap.ic_tab_mine_unselect
    )
    private val mIconSelectIds = intArrayOf(
        R.mipmap.tab_clean_select,
        R.mipmap.tab_speech_select,
        R.mipmap.ic_tab_mine_select
    )
    private val mTabEntities = ArrayList<CustomTabEntity>()
    private val mFragments = ArrayList<Fragment>()

    // Held per instance, so a destroyed activity is not kept alive by its tab bar; it is valid only
    // after initView has run.
    private lateinit var mCtLayout: CommonTabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When recreated from saved state, this relaunches the activity in a new task that clears
        // the old one; the rest of onCreate still runs.
        if (savedInstanceState != null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        //设置Activity沉浸式状态
        immersive(darkMode = true)
        //初始化TabLayout
        initBottomTab()
    }

    /**
     * 初始化底部导航栏
     */
    private fun initBottomTab() {
        //配对Fragment
        mClassFragment = ClassFragment()
        //首页Fragment
        mHomePageFragment = HomePageFragment()
        //我的Fragment
        mMineFragment = MineFragment()
        // Pager order must match the title order: home at 0, pairing at 1, mine at 2.
        mFragments.add(mHomePageFragment!!)
        mFragments.add(mClassFragment!!)
        mFragments.add(mMineFragment!!)
        mVp2.adapter = FragmentPagerAdapter(this, mFragments)
        for (i in mTitles.indices) {
            mTabEntities.add(TabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]))
        }
        //tab事件
        mCtLayout.setTabData(mTabEntities)
        mCtLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                mVp2.currentItem = position
            }

            override fun onTabReselect(position: Int) {

            }
        })
        mVp2.currentItem = 0
        mVp2.offscreenPageLimit = mFragments.size
    }

    override fun initView() {
        mVp2 = binding.vp2
        mCtLayout = binding.ctLayout
    }

    override fun initData() {

    }

    fun changeTab(position: Int) {
        mCtLayout.setCurrentTab(position)
        mVp2.currentItem = position
        // Switching to any tab other than 0 resets tab 0's title to the homepage string and makes
        // it visible.
        if (position != 0) {
            mCtLayout.getTitleView(0).setVisibility(View.VISIBLE)
            mCtLayout.getTitleView(0).setText(resources.getString(R.string.homepage))
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at 10000 ms shows the toast and stores that time; a press at 11500
            // ms differs by 1500, which is not over 2000, so the task moves to the background.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                toast(R.string.click_again_return_desktop)
                mExitTime = System.currentTimeMillis()
            } else {
                //将任务移到后台
                moveTaskToBack(true)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
