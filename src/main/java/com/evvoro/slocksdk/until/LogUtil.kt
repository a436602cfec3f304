/*
 * Sends debug lines to logcat, under either a fixed tag or the caller's tag.
 */
package com.evvoro.slocksdk.until

import android.util.Log

/**
 * SDK的调试日志
 */
object LogUtil {
    private const val TAG = "slocksdk"

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
