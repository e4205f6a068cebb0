package com.ixvilia.jinzhuan.homepage

import androidx.fragment.app.Fragment
import com.ixvilia.jinzhuan.R

/** The home tab's page. */
class HomePageFragment : Fragment(R.layout.fragment_homepage)
