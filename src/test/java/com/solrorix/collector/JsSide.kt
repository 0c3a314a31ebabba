/*
 * Helpers that play the JavaScript side and the Bluetooth peers for the tests. JsSide starts the
 * app's host and reads back the emitted events, and JsPromise records how a call settled. The free
 * functions build shadow devices, raw advertisements and a GATT with the standard Heart Rate and
 * Battery services.
 */
package com.solrorix.collector

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Plays the app's JavaScript side: starts the host of MainApplication as Robolectric created it,
 * takes modules by name, and reads back the events the modules emitted and the promises' results.
 */
class JsSide {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * start throws unless loadReactNative has already run, and returns at once if the host has
   * already started.
   */
  val host = app.reactHost.apply { start() }
  val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

  init {
    // Every test starts with Bluetooth on and both permissions granted; tests that need otherwise
    // undo this.
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = host.getNativeModule(name) as T

  /** Each emitted event with its payload as a plain map, in order. */
  fun events(): List<Pair<String, Map<String, Any?>>> =
    host.currentReactContext!!.emittedEvents.toList().map { (name, data) -> name to (data as WritableMap).toHashMap() }

  fun events(name: String): List<Map<String, Any?>> = events().filter { it.first == name }.map { it.second }

  /**
   * The method runs synchronously; the promise holds whatever was settled by return, and later
   * settlements still land in it.
   */
  fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also(method)
}

/**
 * A name of null leaves the shadow device unnamed, as for a sensor that advertises none.
 */
fun device(address: String, name: String?): BluetoothDevice =
  BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }

/** A scan result whose advertisement holds the given AD structures (type to data). */
fun scanResult(device: BluetoothDevice, rssi: Int, vararg fields: Pair<Int, ByteArray>): ScanResult {
  // Each AD structure is a length byte counting the type byte plus the data, then the type, then
  // the data; 0xFF with 5 data bytes gives 6, -1, then the data.
  val bytes = fields.flatMap { (type, data) -> listOf((data.size + 1).toByte(), type.toByte()) + data.toList() }
  return ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), rssi, 0L)
}

/**
 * Puts the 16-bit id into the Bluetooth base UUID: 0x2A37 gives
 * 00002A37-0000-1000-8000-00805F9B34FB.
 */
fun uuid16(id: Int): UUID = UUID.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(id))

fun heartRateMeasurement() =
  BluetoothGattCharacteristic(uuid16(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
    // The Client Characteristic Configuration descriptor gives the module a place to write when it
    // enables notifications.
    addDescriptor(BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
  }

/** Plays a Polar strap on [gatt]: Heart Rate service with [measurement], Battery at [batteryLevel] %. */
@Suppress("DEPRECATION")
fun connectPolarStrap(gatt: BluetoothGatt, measurement: BluetoothGattCharacteristic, batteryLevel: Int) {
  // Battery Level characteristic holding one byte of percent.
  val level = BluetoothGattCharacteristic(uuid16(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ, 0)
  level.value = byteArrayOf(batteryLevel.toByte())
  for ((service, characteristic) in listOf(0x180D to measurement, 0x180F to level)) {
    shadowOf(gatt).addDiscoverableService(
      BluetoothGattService(uuid16(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) },
    )
  }
  // Lets the shadow accept notification setup for the measurement characteristic.
  shadowOf(gatt).allowCharacteristicNotification(measurement)
  // Connects last, after both services are in place, so a discovery finds them.
  shadowOf(gatt).notifyConnection(gatt.device.address)
}

class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  /**
   * Only the code is kept; the message is dropped.
   */
  override fun reject(code: String, message: String?) {
    this.code = code
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  /**
   * A rejection takes precedence over any value.
   */
  override fun toString(): String = if (code != null) "rejected $code" else "resolved $value"
}
