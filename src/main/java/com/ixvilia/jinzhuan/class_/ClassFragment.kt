package com.ixvilia.jinzhuan.class_

import androidx.fragment.app.Fragment
import com.ixvilia.jinzhuan.R

/** The pairing tab's page. */
class ClassFragment : Fragment(R.layout.fragment_class)
