/*
 * Drives one unlock over a BluetoothGatt connection. Connecting triggers service discovery,
 * discovery writes the user's ekey to the unlock characteristic, and the write result ends the
 * attempt. Every failing step and the final write go through finish. finish records the result in
 * DataStore2, starts a history upload, releases the connection and calls the App on the main
 * thread. The device's Bluetooth name serves as its deviceId for key lookup.
 */
package com.evvoro.slocksdk.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import com.evvoro.slocksdk.dal.DataStore2
import com.evvoro.slocksdk.until.LogUtil
import java.util.UUID

/**
 * 连接设备后写入钥匙开锁，结果记入历史并回调
 */
@SuppressLint("MissingPermission")
class BleGattCallback(
    private val dataStore: DataStore2,
    private val unlockToolCallback: UnlockToolCallback
) : BluetoothGattCallback() {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        LogUtil.debug("onConnectionStateChange", "status=$status newState=$newState")
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish(gatt, false)
        } else if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) {
            finish(gatt, false)
        }
    }

    @Suppress("DEPRECATION")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(UNLOCK_UUID)
        // Without a stored key for this name there is nothing to write, so the attempt fails.
        val deviceKey = dataStore.findByDeviceId(gatt.device.name)
        if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null || deviceKey == null) {
            finish(gatt, false)
            return
        }
        // The ekey text is sent as its UTF-8 bytes.
        characteristic.value = deviceKey.ekey.toByteArray()
        if (!gatt.writeCharacteristic(characteristic)) finish(gatt, false)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        finish(gatt, status == BluetoothGatt.GATT_SUCCESS)
    }

    private fun finish(gatt: BluetoothGatt, success: Boolean) {
        val deviceId = gatt.device.name
        val deviceName = dataStore.findByDeviceId(deviceId)?.deviceName ?: ""
        LogUtil.debug("unlock", "$deviceId success=$success")
        dataStore.addHistoryRecord(deviceId, success)
        dataStore.pushHistoryRecord()
        // close() after disconnect releases the GATT client held for this attempt.
        gatt.disconnect()
        gatt.close()
        // GATT callbacks arrive off the main thread, so posting moves the App callback there.
        // deviceName is empty when no stored key matches.
        mainHandler.post {
            if (success) unlockToolCallback.unlockSuccess(deviceId, deviceName)
            else unlockToolCallback.unlockFailed(deviceId, deviceName)
        }
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb")
        val UNLOCK_UUID: UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb")
    }
}
