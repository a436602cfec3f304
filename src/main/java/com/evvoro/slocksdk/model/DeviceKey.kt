/*
 * Wraps one key object from the key server; missing fields read as empty strings, 0 or false. The
 * time checks compare against the device clock on every access, so a key with no endTime counts as
 * expired.
 */
package com.evvoro.slocksdk.model

import org.json.JSONObject

/**
 * 用户持有的一把设备钥匙，来自钥匙服务器的一个JSON对象
 */
class DeviceKey(json: JSONObject) {
    val deviceId: String = json.optString("deviceId")
    val deviceName: String = json.optString("deviceName")
    val ekey: String = json.optString("ekey") //写入设备的钥匙
    val startTime = json.optLong("startTime") //生效时间，毫秒
    val endTime = json.optLong("endTime") //失效时间，毫秒
    val available = json.optBoolean("available")
    val isEkeyHasUsePermission = json.optBoolean("isEkeyHasUsePermission")
    val phoneId: String = json.optString("phoneId") //绑定的手机，为空表示未绑定
    val phoneImsi: String = json.optString("phoneImsi")

    val isEKeyBeforeEffectTime get() = System.currentTimeMillis() < startTime

    val isEKeyAfterEffectTime get() = System.currentTimeMillis() > endTime

    /**
     * A key bound to no phone matches any phone. A bound key needs both phoneId and phoneImsi to
     * be equal, so a matching id with a different IMSI fails.
     */
    fun isBindInfoMatch(phoneId: String, phoneImsi: String): Boolean {
        return (this.phoneId.isEmpty() && this.phoneImsi.isEmpty()) ||
            (this.phoneId == phoneId && this.phoneImsi == phoneImsi)
    }

    companion object {
        /**
         * 设备以deviceId作为蓝牙名称广播，有效的名称以EV开头
         */
        fun isValidEvvoroDevice(name: String): Boolean {
            // A case-sensitive prefix check on the advertised name.
            return name.startsWith("EV")
        }
    }
}
