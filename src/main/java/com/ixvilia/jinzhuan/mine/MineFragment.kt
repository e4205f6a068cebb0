package com.ixvilia.jinzhuan.mine

import androidx.fragment.app.Fragment
import com.ixvilia.jinzhuan.R

/** The "mine" tab's page. */
class MineFragment : Fragment(R.layout.fragment_mine)
