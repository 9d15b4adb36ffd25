/*
 * Logs a message at error level, tagged "KastTag" unless another tag is given.
 */
package com.zenvatix.vkkast.utils

import android.util.Log

fun loge(tag: String = "KastTag", msg: String) {
    Log.e(tag, msg)
}
