/*
 * Keeps one user's keys and unlock history in a SharedPreferences file named after userId, and
 * syncs both with a JSON-over-POST API under apiRoot. initData replaces the stored key array with
 * the server's list, and findByDeviceId reads it back without network. addHistoryRecord appends
 * results, and pushHistoryRecord uploads them and trims what was sent. All network work runs on
 * one background thread shared by every instance, so calls run in the order they were queued.
 */
package com.evvoro.slocksdk.dal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.until.LogUtil
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户的钥匙和开锁历史，按用户保存在SharedPreferences中，获取钥匙后无网也能开锁
 */
class DataStore2(
    context: Context,
    private val apiRoot: String,
    private val appId: String,
    private val appSecret: String,
    private val userId: String
) {
    private val preferences = context.getSharedPreferences("slocksdk_$userId", Context.MODE_PRIVATE)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 从服务器获取用户的钥匙，成功后在主线程回调
     */
    fun initData(callback: (() -> Unit)? = null) {
        worker.execute {
            try {
                val answer = post("/ekeys", appInfo())
                // Only code 0 counts as success. Otherwise the old keys stay and the callback is
                // never called.
                if (answer.optInt("code", -1) == 0) {
                    // The whole array is replaced, so keys missing from the answer are gone
                    // locally.
                    preferences.edit().putString(KEYS, answer.getJSONArray("data").toString()).apply()
                    if (callback != null) mainHandler.post(callback)
                } else {
                    LogUtil.debug(TAG, "获取钥匙失败：$answer")
                }
            } catch (e: Exception) {
                LogUtil.debug(TAG, "获取钥匙异常：$e")
            }
        }
    }

    fun findByDeviceId(deviceId: String): DeviceKey? {
        // Parses the stored array on every call and returns the first match; with no keys stored,
        // the default "[]" gives null.
        val keys = JSONArray(preferences.getString(KEYS, "[]"))
        for (i in 0 until keys.length()) {
            val deviceKey = DeviceKey(keys.getJSONObject(i))
            if (deviceKey.deviceId == deviceId) return deviceKey
        }
        return null
    }

    @Synchronized
    fun addHistoryRecord(deviceId: String, success: Boolean) {
        val record = JSONObject().put("deviceId", deviceId)
            .put("time", System.currentTimeMillis()).put("success", success)
        preferences.edit().putString(HISTORY, history().put(record).toString()).apply()
    }

    /**
     * 上传本地的历史记录，上传成功的记录从本地删除
     */
    fun pushHistoryRecord() {
        worker.execute {
            try {
                // Takes a copy under the lock. The upload itself runs unlocked, so recording is
                // not blocked by the network.
                val records = synchronized(this) { history() }
                if (records.length() == 0) return@execute
                val answer = post("/history", appInfo().put("records", records))
                if (answer.optInt("code", -1) == 0) {
                    synchronized(this) {
                        val left = history()
                        // Removes only as many records from the front as were sent; e.g. if 3 were
                        // sent while 2 more were added, those 2 stay.
                        repeat(records.length()) { left.remove(0) }
                        preferences.edit().putString(HISTORY, left.toString()).apply()
                    }
                } else {
                    LogUtil.debug(TAG, "上传历史记录失败：$answer")
                }
            } catch (e: Exception) {
                LogUtil.debug(TAG, "上传历史记录异常：$e")
            }
        }
    }

    fun clearUserKeys() {
        preferences.edit().remove(KEYS).apply()
    }

    private fun history() = JSONArray(preferences.getString(HISTORY, "[]"))

    private fun appInfo() =
        JSONObject().put("appId", appId).put("appSecret", appSecret).put("userId", userId)

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(apiRoot + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reads the whole body as JSON. An HTTP error status makes inputStream throw, and the
        // callers log it.
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    companion object {
        private const val TAG = "DataStore2"
        private const val KEYS = "keys"
        private const val HISTORY = "history"

        /** 网络请求按顺序在后台线程执行 */
        private val worker = Executors.newSingleThreadExecutor()
    }
}
