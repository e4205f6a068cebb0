// Stand-in for the app's ad SDK wrapper (an outside ad SDK no registry serves): it never has an ad.
package com.ixvilia.jinzhuan.ad

import android.app.Activity
import android.view.ViewGroup

/**
 * No ad is ever loaded: feed containers stay empty and reward requests fail, so reward-gated
 * actions stay closed.
 */
object AdUtil {
    /** Would fill [container] with a feed ad; there is none, so it stays empty. */
    fun requestFeedsAd(activity: Activity, container: ViewGroup) {
    }

    /** Would show a reward ad; there is none, so [listener] hears onFailure at once. */
    fun requestRewardAd(activity: Activity, listener: AdListener) {
        listener.onFailure()
    }

    /** Outcome of a reward ad: onSuccess once it was watched, onFailure otherwise. */
    interface AdListener {
        fun onSuccess()

        fun onFailure()
    }
}
