/*
 * Lets the App learn that an SDK request has succeeded.
 */
package com.evvoro.slocksdk.ble

/**
 * 请求成功的回调，由使用SDK的App实现
 */
interface RequestCallback {
    fun onSuccess()
}
