// Stand-in for com.drake:tooltip (liangjingkanji/Tooltip), which this build's registries do not serve:
// the one toast call the app makes.
package com.drake.tooltip

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Shows the string [id] in a short toast, through the application context. */
fun Context.toast(@StringRes id: Int) {
    Toast.makeText(applicationContext, id, Toast.LENGTH_SHORT).show()
}
