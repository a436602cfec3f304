/*
 * Finds nearby BLE locks that the user holds a usable key for and connects to one over GATT to
 * unlock it. registerApp must run first, because it creates the DataStore2 and the GATT callback
 * that the scan callback and unlockTheDevice dereference with !!. startUnlocking resets the
 * per-attempt state, starts a scan and schedules ScanIntervalRunnable on the main looper. The scan
 * callback filters results into scannedDevices. The runnable then either times out, reports
 * several candidates, or unlocks the only one. A connectivity receiver registered at construction
 * uploads stored history records whenever the network returns.
 */
package com.evvoro.slocksdk.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.network.NetWorkReceiver
import com.evvoro.slocksdk.network.NetworkChange
import com.evvoro.slocksdk.until.LogUtil

import java.util.Date

import org.json.JSONObject

/**
 * UnlockTool2负责扫描蓝牙设备，并连接用户持有钥匙的设备进行开锁。
 */
class UnlockTool2(private val context: Context, unlockToolCallback: UnlockToolCallback) {

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bleAdapter = bluetoothManager.adapter
    /**
     * Obtained lazily on the first startUnlocking. startScanning and ScanIntervalRunnable
     * dereference it with !!, so they rely on startUnlocking having set it.
     */
    private var bleScanner: BluetoothLeScanner? = null
    private val unlockToolCallback: UnlockToolCallback = unlockToolCallback
    /**
     * Replaced with a new list on every startUnlocking and filled only by the scan callback.
     * unlockTheDevice can therefore only unlock devices seen during the most recent scan.
     */
    private var scannedDevices = ArrayList<BLEPeripheralModel>()
    private val mainLooperHandler = Handler(Looper.getMainLooper())
    private var startUnlockTime = Date() //开始操作开锁内容的时间
    /**
     * Counts re-checks of an empty result. An empty scan is checked 41 times (count 0 through 40),
     * so the timeout arrives after about 41 × 120 = 4920 ms.
     */
    private var scanCount = 0
    /**
     * An empty string means any device the user holds a usable key for is accepted. Otherwise only
     * the device with exactly this name is kept.
     */
    private var deviceIdToUnlock = "" //要连接的设备Id,
    private var bleGattCallback: BleGattCallback? = null
    private var bleConnectionError133 = 0
    /**
     * phoneId and phoneImsi stay empty until initMatchInfo sets them. unlockTheDevice passes them
     * to isBindInfoMatch.
     */
    private var phoneId = ""
    private var phoneImsi = ""
    private var dataStore: DataStore2? = null

    private val netWorkReceiver = NetWorkReceiver(
        context,
        object : NetworkChange {
            override fun change(status: Int) {
                // Only -1 is treated as no network; any other status triggers the upload. The safe
                // call makes this a no-op before registerApp has created the data store.
                if (status != -1) {
                    LogUtil.debug("网络变化", "有网")
                    //有网就上传本地的历史记录
                    dataStore?.pushHistoryRecord()
                }
            }
        }
    )

    init {
        //注册广播，监听网络变化
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver stays registered for the life of this object until unRegisterReceive is
        // called.
        context.registerReceiver(netWorkReceiver, intentFilter)
    }

    /**
     * 注销网络变化广播
     */
    fun unRegisterReceive() {
        // Android throws if the receiver is not currently registered, so calling this twice fails.
        context.unregisterReceiver(netWorkReceiver)
    }

    /**
     * Each call replaces both the data store and the GATT callback, so keys loaded by an earlier
     * registration are no longer consulted.
     */
    fun registerApp(apiRoot: String, appId: String, appSecret: String, userId: String) {
        dataStore = DataStore2(context, apiRoot, appId, appSecret, userId)
        bleGattCallback = BleGattCallback(dataStore!!, this.unlockToolCallback)
        dataStore!!.initData()
    }

    fun registerApp(
        apiRoot: String,
        appId: String,
        appSecret: String,
        userId: String,
        cb: RequestCallback
    ) {
        dataStore = DataStore2(context, apiRoot, appId, appSecret, userId)
        bleGattCallback = BleGattCallback(dataStore!!, this.unlockToolCallback)
        // The callback fires only from initData's completion lambda, so a caller can wait for keys
        // to load before scanning.
        dataStore!!.initData { cb.onSuccess() }
    }

    /**
     * 开始扫描并开锁，deviceId为空时扫描所有可用的设备
     */
    fun startUnlocking(deviceId: String = "") {
        // When Bluetooth is off, no scan state is reset or changed, and only bleIsNotReady is
        // reported.
        if (!isBleOpen()) {
            Log.i("startUnlocking", "当前蓝牙没有开启")
            unlockToolCallback.bleIsNotReady()
            return
        }
        if (null == bleScanner) {
            bleScanner = this.bleAdapter.bluetoothLeScanner
        }
        this.bleConnectionError133 = 0
        this.deviceIdToUnlock = deviceId //要连接的设备Id
        this.startUnlockTime = Date()
        this.scannedDevices = ArrayList() //清空扫描到的设备列表
        this.scanCount = 0
        // Stops any earlier scan on the same callback and its pending check; starting it again
        // while still registered would fail with an already-started error.
        this.bleScanner!!.stopScan(bleScannerCallback)
        mainLooperHandler.removeCallbacksAndMessages(null)
        //需要定位权限才能扫描到设备
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 如果权限没获取到，尝试获取权限
            try {
                LogUtil.debug("没有位置获取权限，尝试获取权限")
                // The permission request is asynchronous. A context that is not an Activity makes
                // the cast throw, and that is caught and logged below.
                ActivityCompat.requestPermissions(
                    context as Activity, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH
                    ), 1
                )
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.debug("获取权限异常：$e")
            }
            // Scanning starts without waiting for the user's answer to the permission request.
            startScanning()
        } else {
            LogUtil.debug("已经获得权限，开始扫描")
            startScanning()
        }
    }

    /**
     * 开始扫描，并定时检查扫描结果
     */
    @SuppressLint("MissingPermission")
    private fun startScanning() {
        LogUtil.debug("开始扫描设备")
        bleScanner!!.startScan(bleScannerCallback)
        // This posted check is the only thing that stops the scan or reports an outcome.
        mainLooperHandler.postDelayed(ScanIntervalRunnable(), SCAN_INTERVAL.toLong()) //SCAN_INTERVAL毫秒后检查扫描结果
    }

    fun initMatchInfo(phoneId: String, phoneImsi: String) {
        this.phoneId = phoneId
        this.phoneImsi = phoneImsi
    }

    //BLE扫描回调
    private val bleScannerCallback: ScanCallback = object : ScanCallback() {
        // Filters run in a fixed order: null result, missing name, invalid name, no held key,
        // duplicate, no use permission. Only a result that passes all of them is recorded.
        public override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            LogUtil.debug("onScanResult, 找到设备 address=" + result?.device?.address + " name:" + result?.device?.name)
            if (result == null) {
                LogUtil.debug("onScanResult", "result=null")
                return
            }
            //过滤扫描到的设备
            val deviceName = result.device.name
            if (null == deviceName) {
                LogUtil.debug("扫描到的设备名字为null")
                return
            }
            if (!DeviceKey.isValidEvvoroDevice(deviceName)) {
                println("设备名字不符合规范: " + result.device)
                return
            }
            // The advertised device name doubles as the device ID used to look up the user's key.
            val deviceKey = dataStore!!.findByDeviceId(deviceName)
            if (deviceKey == null) { //如果用户在持有的锁列表里没有查找到该设备
                println("用户设备列表中无法找到该设备, $deviceName")
                return
            }
            //去重，判断是否存在同名的设备
            val existingDevice = scannedDevices.find { it.deviceKey.deviceId == deviceName }
            if (existingDevice != null) {
                println("设备已经添加到扫描队列中, $deviceName")
                return
            }
            if (!deviceKey.isEkeyHasUsePermission) { //如果用户有该钥匙，但是没有使用权限
                println("用户有该钥匙，但是没有使用权限, " + deviceName)
                return
            }
            // With a target set, other valid devices are dropped, so the list holds at most that
            // one device.
            if (deviceIdToUnlock != "") {
                if (deviceIdToUnlock == deviceName) {
                    //如果指定连哪个设备，要先找到该设备
                    scannedDevices.add(
                        BLEPeripheralModel(
                            result.device,
                            result.rssi,
                            deviceKey
                        )
                    )
                }
            } else {
                scannedDevices.add(
                    BLEPeripheralModel(
                        result.device,
                        result.rssi,
                        deviceKey
                    )
                )
            }
        }

        public override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            LogUtil.debug("onBatchScanResults", "results=" + results?.size)
        }

        public override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            LogUtil.debug("onScanFailed", "errorCode=$errorCode")
        }
    }

    /**
     * 定时检查扫描结果，超过最大检查次数仍未扫描到设备则超时
     */
    private inner class ScanIntervalRunnable : Runnable {
        /**
         * Runs on the main looper every SCAN_INTERVAL ms. It reposts itself while nothing has been
         * found and the count allows.
         */
        override fun run() {
            if (scannedDevices.isEmpty()) {
                if (scanCount < SCAN_MAX_TIME) { //如果小于最大检查次数，且没有扫描到ekey，则继续搜索
                    scanCount++
                    mainLooperHandler.postDelayed(this, SCAN_INTERVAL.toLong())
                    LogUtil.debug("scanInterval", "scan count: $scanCount")
                    return
                } else {
                    //停止扫描,回调ble蓝牙扫描结果,超时退出
                    unlockToolCallback.unlockTimeout()
                    // The timeout is reported before the scan is stopped.
                    bleScanner!!.stopScan(bleScannerCallback)
                    Log.i("scanInterval", "scan timeout")
                    return
                }
            }

            //扫描到设备，停止扫描
            LogUtil.debug("scanInterval", "找到" + scannedDevices.size + "个设备，停止扫描")
            // The first check that sees a non-empty list ends the scan. Devices that would have
            // appeared later are not considered.
            bleScanner!!.stopScan(bleScannerCallback)
            //有多个则弹出提示，符合条件的
            if (scannedDevices.size > 1) {        //如果有多个设备
                LogUtil.debug(
                    "scanInterval",
                    "找到" + scannedDevices.size + "个设备，弹出提示给用户选择设备开启"
                )
                // Each candidate becomes a JSON object with deviceId and deviceName. The host can
                // then pass the chosen deviceId back to unlockTheDevice.
                val list = arrayListOf<JSONObject>()
                scannedDevices.forEach { item ->
                    val jsonObj = JSONObject()
                    jsonObj.put("deviceId", item.deviceKey.deviceId)
                    jsonObj.put("deviceName", item.deviceKey.deviceName)
                    list.add(jsonObj)
                }
                unlockToolCallback.foundDevices(list)
            } else {
                // Reached only when exactly one device was found.
                unlockTheDevice(
                    scannedDevices[0].deviceKey.deviceId
                ) //如果有且仅有一个要开锁的设备，则直接打开他
            }
        }
    }

    /**
     * @param deviceId 要开锁的设备Id
     */
    @SuppressLint("MissingPermission")
    fun unlockTheDevice(deviceId: String) {
        // An ID that is not among the current scan's devices returns silently, with no callback.
        val scannedDevice = scannedDevices.find { it.deviceKey.deviceId == deviceId } ?: return
        val eKey = scannedDevice.deviceKey

        //判断钥匙时效性
        if (eKey.isEKeyBeforeEffectTime) { //钥匙开始生效之前不能开锁
            unlockToolCallback.ekeyIsBeforeEffectTime(eKey.deviceId, eKey.deviceName)
            return
        }

        // Checks run in order: not yet in effect, unavailable, binding mismatch, expired. Only the
        // first failing check is reported, and a failure stops before any connection.
        if (!eKey.available) { //如果无效钥匙
            unlockToolCallback.ekeyIsUnavailable(eKey.deviceId, eKey.deviceName)
            return
        }

        //判断绑定信息是否有效
        if (!eKey.isBindInfoMatch(phoneId, phoneImsi)) {
            unlockToolCallback.infoMatchErr(eKey.deviceId, eKey.deviceName)
            return
        }

        //判断钥匙时效性
        if (eKey.isEKeyAfterEffectTime) { //只有钥匙在时效性允许的范围内才能成功开锁
            unlockToolCallback.ekeyIsAfterEffectTime(eKey.deviceId, eKey.deviceName)
            return
        }

        LogUtil.debug("unlockTheDevice", "开始连接设备" + eKey.deviceName)

        //连接设备，开启服务，和蓝牙进行交互
        //连接设备BlePeripheral
        val blePeripheral = scannedDevice.blePeripheral
        // autoConnect is false, so this is a direct connection attempt. Its progress and the
        // unlock result are handled by bleGattCallback.
        blePeripheral.connectGatt(
            context,
            false,
            bleGattCallback!!
        )
    }

    fun isBleOpen(): Boolean {
        return bleAdapter.isEnabled
    }

    companion object {
        /**
         * With SCAN_INTERVAL at 120 ms, these 40 re-checks plus the first check bound an empty
         * scan to about 4.9 s.
         */
        private const val SCAN_MAX_TIME = 40 //最多检查40次，每次间隔SCAN_INTERVAL毫秒
        private const val SCAN_INTERVAL = 120
    }

    fun clearData() {
        // This does nothing before registerApp.
        dataStore?.clearUserKeys()
    }

}
