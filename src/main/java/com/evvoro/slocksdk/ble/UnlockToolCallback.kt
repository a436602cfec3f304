/*
 * Reports the outcome of an unlock attempt to the App, from Bluetooth not being ready through to
 * success or failure. BleGattCallback calls unlockSuccess and unlockFailed on the main thread.
 */
package com.evvoro.slocksdk.ble

import org.json.JSONObject

/**
 * 开锁过程的回调，由使用SDK的App实现
 */
interface UnlockToolCallback {
    fun bleIsNotReady()

    fun unlockTimeout()

    /**
     * 扫描到多个可开的设备，每项有deviceId和deviceName，选择后调用unlockTheDevice
     */
    fun foundDevices(devices: List<JSONObject>)

    fun ekeyIsBeforeEffectTime(deviceId: String, deviceName: String)

    fun ekeyIsUnavailable(deviceId: String, deviceName: String)

    fun infoMatchErr(deviceId: String, deviceName: String)

    fun ekeyIsAfterEffectTime(deviceId: String, deviceName: String)

    fun unlockSuccess(deviceId: String, deviceName: String)

    fun unlockFailed(deviceId: String, deviceName: String)
}
