/*
 * Tests UnlockTool2 through its callback interface. A dynamic proxy records every callback as a
 * string in calls, and each test compares that list with the strings it expects. The helpers
 * follow the real order of use: key builds a valid key, register stores keys and waits for
 * registerApp, lock adds a named scan result, scan starts unlocking and advances the clock, and
 * connect plays the lock's GATT side. Server uploads are checked through LockServer.records, and
 * Await bridges the background requests and main-thread posts.
 */
package com.evvoro.slocksdk

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper.getMainLooper
import com.evvoro.slocksdk.ble.BleGattCallback
import com.evvoro.slocksdk.ble.RequestCallback
import com.evvoro.slocksdk.ble.UnlockTool2
import com.evvoro.slocksdk.ble.UnlockToolCallback
import com.evvoro.slocksdk.dal.DataStore2
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import servers.LockServer
import testing.Await

@RunWith(RobolectricTestRunner::class)
class UnlockTool2Test {
    /**
     * JUnit makes a new instance for each test, so the server, calls, activity and tool are fresh
     * every time. The server is stopped after each test.
     */
    private val server = LockServer("app", "secret")
    private val calls = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter: BluetoothAdapter =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Every UnlockToolCallback method lands here as its name plus its arguments, joined by spaces.
     * For example, unlockSuccess("EV01", "Door EV01") becomes "unlockSuccess EV01 Door EV01". A
     * list argument, as in foundDevices, appears as its toString.
     */
    private val tool = UnlockTool2(activity, Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(UnlockToolCallback::class.java)
    ) { _, method, args ->
        calls.add((listOf(method.name) + (args ?: arrayOf())).joinToString(" "))
        null
    } as UnlockToolCallback)
    /**
     * Counts the locks made so far, so that each lock gets its own address.
     */
    private var locks = 0

    @Before
    fun bluetoothOn() {
        // Bluetooth is on before every test; bluetoothOffIsNotReady turns it off itself.
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Builds a key that passes every check: a window from a minute ago to an hour ahead,
     * available, and with use permission. The extra pairs then overwrite fields, for example
     * "available" to false.
     */
    private fun key(id: String, vararg extra: Pair<String, Any>): JSONObject {
        val now = System.currentTimeMillis()
        val key = JSONObject().put("deviceId", id).put("deviceName", "Door $id").put("ekey", "key-$id")
            .put("startTime", now - 60_000).put("endTime", now + 3_600_000)
            .put("available", true).put("isEkeyHasUsePermission", true)
        extra.forEach { key.put(it.first, it.second) }
        return key
    }

    /**
     * Called with no keys, it still registers, so the tool knows the server and the user for
     * history uploads.
     */
    private fun register(vararg keys: JSONObject) {
        keys.forEach { server.putKey("user", it) }
        var registered = false
        tool.registerApp(server.url(), "app", "secret", "user", object : RequestCallback {
            override fun onSuccess() {
                registered = true
            }
        })
        Await.until { registered }
    }

    /**
     * A separate DataStore2 with the same context, server, app and user reads back what
     * registerApp stored.
     */
    private fun storedKeys(user: String) = DataStore2(activity, server.url(), "app", "secret", user)

    /** A lock advertising this name, put in the scanner. */
    private fun lock(name: String): BluetoothDevice {
        // The counter is incremented first, so the first lock is 00:11:22:33:44:01. %02X makes the
        // tenth lock ...:0A.
        val device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", ++locks))
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
        return device
    }

    private fun scan(deviceId: String = "") {
        tool.startUnlocking(deviceId)
        // Advances the paused main looper by six seconds, so timed work due in that span runs. The
        // timeout tests expect unlockTimeout within it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    /** Plays the lock: offers the unlock characteristic and accepts the connection. */
    private fun connect(device: BluetoothDevice): BluetoothGatt {
        // single() fails unless the tool opened exactly one connection to this device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val service = BluetoothGattService(BleGattCallback.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(BleGattCallback.UNLOCK_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        // The service must be discoverable before the connection change below, or discovery would
        // not find the unlock characteristic.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(getMainLooper()).idle()
        return gatt
    }

    private fun broadcastNetwork(networkInfo: NetworkInfo?) {
        // Sets the active network, where null means none, and then sends the broadcast that the
        // tool's receiver listens for.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(networkInfo)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun registerAppFetchesTheKeysOnlyWithTheRightSecret() {
        register(key("EV01"))
        assertEquals("key-EV01", storedKeys("user").findByDeviceId("EV01")!!.ekey)

        server.putKey("other", key("EV02"))
        // A wrong secret makes LockServer answer code 401. Nothing is awaited, so settle gives any
        // wrong success time to show.
        tool.registerApp(server.url(), "app", "wrong", "other", object : RequestCallback {
            override fun onSuccess() {
                calls.add("onSuccess")
            }
        })
        Await.settle()
        assertNull(storedKeys("other").findByDeviceId("EV02"))
        // Expects no onSuccess and no tool callback at all.
        assertEquals(listOf<String>(), calls)
    }

    @Test
    fun bluetoothOffIsNotReady() {
        shadowOf(adapter).setEnabled(false)
        // No looper idling is done, so bleIsNotReady is expected to be reported at once, inside
        // startUnlocking.
        tool.startUnlocking()
        assertEquals(listOf("bleIsNotReady"), calls)
    }

    @Test
    fun theOnlyUsableLockIsUnlocked() {
        register(key("EV01"))
        val device = lock("EV01")
        scan()
        val gatt = connect(device)
        // With one usable lock, the unlock is expected without foundDevices and without
        // unlockTheDevice.
        assertEquals(listOf("unlockSuccess EV01 Door EV01"), calls)
        assertEquals("key-EV01", String(shadowOf(gatt).latestWrittenBytes))
        Await.until { server.records.isNotEmpty() }
        assertEquals("EV01", server.records[0].getString("deviceId"))
        assertTrue(server.records[0].getBoolean("success"))
    }

    @Test
    fun twoLocksAreOfferedUnlessOneIsAskedFor() {
        register(key("EV01"), key("EV02"))
        val first = lock("EV01")
        val second = lock("EV02")
        scan()
        // single() fails if any callback other than foundDevices came. The list must carry only
        // the id and name of each lock.
        val found = calls.single()
        assertTrue(found, found.startsWith("foundDevices") &&
            found.contains("{\"deviceId\":\"EV01\",\"deviceName\":\"Door EV01\"}") &&
            found.contains("{\"deviceId\":\"EV02\",\"deviceName\":\"Door EV02\"}"))

        // Naming the device id skips the choice: only EV02 gets a connection.
        scan("EV02")
        assertEquals(1, shadowOf(second).bluetoothGatts.size)
        assertEquals(0, shadowOf(first).bluetoothGatts.size)
    }

    @Test
    fun nothingUsableTimesOut() {
        // Nothing is usable here: EV01's key lacks use permission, while XX01 and EV02 have no key
        // at all.
        register(key("EV01", "isEkeyHasUsePermission" to false))
        lock("XX01")
        lock("EV02")
        lock("EV01")
        tool.startUnlocking()
        // The first run goes for two seconds before scan() starts again and advances six more,
        // eight in all. Only one unlockTimeout is expected, not one per start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        scan()
        assertEquals("a new start ends the earlier polling", listOf("unlockTimeout"), calls)
    }

    @Test
    fun eachKeyCheckStopsTheUnlock() {
        val now = System.currentTimeMillis()
        // Each key breaks one check. EV01 starts a minute ahead. EV02 is not available. EV03 is
        // bound to phone-1/imsi-1, while this phone is set to phone-2/imsi-2. EV04 ended a
        // millisecond ago.
        register(key("EV01", "startTime" to now + 60_000), key("EV02", "available" to false),
            key("EV03", "phoneId" to "phone-1", "phoneImsi" to "imsi-1"), key("EV04", "endTime" to now - 1))
        val devices = listOf("EV01", "EV02", "EV03", "EV04").map { lock(it) }
        tool.initMatchInfo("phone-2", "imsi-2")
        // One scan per device id. Each is expected to give exactly one callback, in this order.
        listOf("EV01", "EV02", "EV03", "EV04").forEach { scan(it) }
        assertEquals(listOf("ekeyIsBeforeEffectTime EV01 Door EV01", "ekeyIsUnavailable EV02 Door EV02",
            "infoMatchErr EV03 Door EV03", "ekeyIsAfterEffectTime EV04 Door EV04"), calls)
        // A key that fails its check must stop the unlock before any connection is opened.
        devices.forEach { assertEquals(0, shadowOf(it).bluetoothGatts.size) }
    }

    @Test
    fun aFailedConnectionFailsTheUnlock() {
        register(key("EV01"))
        val device = lock("EV01")
        scan()
        // A non-success status with a disconnected state is expected to give unlockFailed and a
        // history record with success false.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("unlockFailed EV01 Door EV01"), calls)
        Await.until { server.records.isNotEmpty() }
        assertEquals(false, server.records[0].getBoolean("success"))
    }

    @Test
    fun theHistoryIsPushedWhenTheNetworkComesBack() {
        // Registers with no keys, only so that the tool knows the server and the user.
        register()
        // The record is put into the store directly, with no unlock.
        storedKeys("user").addHistoryRecord("EV01", true)
        // With no active network, nothing may be sent.
        broadcastNetwork(null)
        Await.settle()
        assertEquals(0, server.records.size)

        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        broadcastNetwork(wifi)
        Await.until { server.records.size == 1 }
        // A second connected broadcast must not upload the same record again.
        broadcastNetwork(wifi)
        Await.settle()
        assertEquals("sent records are not sent again", 1, server.records.size)

        // After unregistering, a new record stays on the phone even when the network comes back.
        tool.unRegisterReceive()
        storedKeys("user").addHistoryRecord("EV01", false)
        broadcastNetwork(wifi)
        Await.settle()
        assertEquals(1, server.records.size)
    }

    @Test
    fun clearDataForgetsTheKeys() {
        register(key("EV01"))
        // After clearData, a lock with the same id is expected to match no key and to end in
        // unlockTimeout only.
        tool.clearData()
        lock("EV01")
        scan()
        assertEquals(listOf("unlockTimeout"), calls)
    }
}
