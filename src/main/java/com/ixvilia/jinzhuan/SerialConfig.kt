/*
 * Holds app-wide settings as properties persisted through the serial delegate, each with a
 * default.
 */
package com.ixvilia.jinzhuan

import com.drake.serialize.serialize.serial

object SerialConfig {
    var isTokenExpired by serial(false)
    var adFlag by serial(0)
    var versionCode by serial("")
    var pathUrl by serial("")
    var versionNote by serial("")
}
