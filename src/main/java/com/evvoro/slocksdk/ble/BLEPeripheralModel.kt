package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothDevice
import com.evvoro.slocksdk.model.DeviceKey

/**
 * 扫描到的设备和用户持有的该设备的钥匙
 */
class BLEPeripheralModel(val blePeripheral: BluetoothDevice, val rssi: Int, val deviceKey: DeviceKey)
