/*
 * Runs the SDK end to end against a loopback LockServer, which plays the key server, and against
 * Robolectric's Bluetooth shadows, which play the locks. The steps depend on each other in order.
 * The keys must be stored on the server before registerApp fetches them. Registration must finish
 * before the scan. The GATT service must be offered before the connection is reported, so that
 * discovery finds the unlock characteristic. The history upload finishes on its own time, so the
 * test waits for it before printing.
 */
package com.evvoro.slocksdk

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import com.evvoro.slocksdk.ble.BleGattCallback
import com.evvoro.slocksdk.ble.RequestCallback
import com.evvoro.slocksdk.ble.UnlockTool2
import com.evvoro.slocksdk.ble.UnlockToolCallback
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.LockServer
import testing.Await

/**
 * Registers an app, fetches two keys, scans, and unlocks the first lock, which Robolectric's
 * Bluetooth shadows play. Run with `mvn test -Dtest=UnlockExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnlockExample {

    @Test
    fun unlock() {
        // The appId and secret here must match those given to registerApp below; otherwise
        // LockServer answers code 401 and no keys are fetched.
        val server = LockServer("app-1", "secret-1")
        val now = System.currentTimeMillis()
        for ((id, name) in listOf("EV0001" to "Front door", "EV0002" to "Back door")) {
            // Each key's window starts a minute ago (now - 60_000 ms) and ends an hour ahead (now
            // + 3_600_000 ms), so both keys are in effect during the run.
            server.putKey("user-1", JSONObject().put("deviceId", id).put("deviceName", name).put("ekey", "key-$id")
                .put("startTime", now - 60_000).put("endTime", now + 3_600_000)
                .put("available", true).put("isEkeyHasUsePermission", true))
        }
        // A real set-up Activity serves as the tool's context and as the way to reach the
        // Bluetooth system service.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tool = UnlockTool2(activity, object : UnlockToolCallback {
            override fun bleIsNotReady() = println("bleIsNotReady")
            override fun unlockTimeout() = println("unlockTimeout")
            override fun foundDevices(devices: List<JSONObject>) = println("foundDevices $devices")
            override fun ekeyIsBeforeEffectTime(deviceId: String, deviceName: String) = println("ekeyIsBeforeEffectTime $deviceId")
            override fun ekeyIsUnavailable(deviceId: String, deviceName: String) = println("ekeyIsUnavailable $deviceId")
            override fun infoMatchErr(deviceId: String, deviceName: String) = println("infoMatchErr $deviceId")
            override fun ekeyIsAfterEffectTime(deviceId: String, deviceName: String) = println("ekeyIsAfterEffectTime $deviceId")
            override fun unlockSuccess(deviceId: String, deviceName: String) = println("unlockSuccess $deviceId $deviceName")
            override fun unlockFailed(deviceId: String, deviceName: String) = println("unlockFailed $deviceId $deviceName")
        })
        // The success callback runs on the main thread. Await.until idles the main looper on each
        // try, so this flag can flip while it waits.
        var registered = false
        tool.registerApp(server.url(), "app-1", "secret-1", "user-1", object : RequestCallback {
            override fun onSuccess() {
                println("registerApp: keys fetched")
                registered = true
            }
        })
        // Waits until the keys are fetched and stored, so that the scan below has keys to match
        // against.
        Await.until { registered }

        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The adapter is turned on only now. With it off, startUnlocking reports bleIsNotReady, as
        // UnlockTool2Test shows.
        shadowOf(adapter).setEnabled(true)
        // The advertised name of each lock is set to the device id that its key carries. Index 0
        // gives 00:11:22:33:44:00 and index 1 gives ...:01.
        val locks = listOf("EV0001", "EV0002").mapIndexed { i, id ->
            adapter.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(id) }
        }
        // Each lock becomes a scan result with RSSI -50, no scan record and timestamp 0.
        locks.forEach { shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(it, null, -50, 0)) }
        tool.startUnlocking()
        // Advances the paused main looper by one second, so the scan's posted and timed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Two usable locks are found, so one must be chosen. UnlockTool2Test expects a single
        // foundDevices callback in that case rather than an unlock.
        tool.unlockTheDevice("EV0001")
        // The first GATT the tool opened on EV0001. Index 0 assumes exactly one connection was
        // made.
        val gatt = shadowOf(locks[0]).bluetoothGatts[0]
        val service = BluetoothGattService(BleGattCallback.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(BleGattCallback.UNLOCK_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(service)
        // Reports a successful connection. The idle below then runs the callbacks that lead to the
        // key being written.
        shadowOf(locks[0]).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        // The written bytes are the key string, expected to be "key-EV0001", as in
        // theOnlyUsableLockIsUnlocked.
        println("the lock received: " + String(shadowOf(gatt).latestWrittenBytes))

        // The unlock record reaches the server on a background request, so the test polls until it
        // arrives.
        Await.until { server.records.isNotEmpty() }
        println("history on the server: ${server.records}")
        // Unregisters the tool's network receiver before the server goes away. After this call,
        // network broadcasts push no more history.
        tool.unRegisterReceive()
        server.stop()
    }
}
