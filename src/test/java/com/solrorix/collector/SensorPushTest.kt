/*
 * Tests the SensorPush module from scan through connection to a triggered read, under Robolectric.
 * Characteristics use 128-bit UUIDs that differ only in the four hex digits after EF09, and
 * connect hands them to the GATT the module opened. The module triggers each measurement and reads
 * it after a delay, so measure sets each value before the looper time in which it is read. The
 * timestamp is removed before comparing readings because it varies.
 */
package com.solrorix.collector

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.os.Looper
import android.os.ParcelUuid
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SensorPushTest {
  private val js = JsSide()
  private val sensorPush = js.module<SensorPushModule>("SensorPushModule")
  private val sensor = device("D1:00:00:00:00:01", null)
  /**
   * Shared fields, so measure can set their values after connect has handed them to the GATT.
   */
  private val temperature = characteristic(0x80)
  private val humidity = characteristic(0x81)
  private val pressure = characteristic(0x82)

  /**
   * uuid(0x80) gives EF090080-11D6-42BA-93B8-9DD7EC090AA9.
   */
  private fun uuid(id: Int) = UUID.fromString("EF09%04X-11D6-42BA-93B8-9DD7EC090AA9".format(id))

  @Suppress("DEPRECATION")
  private fun characteristic(id: Int, value: ByteArray? = null) =
    BluetoothGattCharacteristic(
      uuid(id),
      BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
      0,
    ).apply { this.value = value }

  /**
   * Writes the value little-endian and keeps the first bytes: le(3012, 2) gives C4 0B.
   */
  private fun le(value: Long, size: Int) =
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array().copyOf(size)

  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun scanCallback(): ScanCallback = shadowOf(js.adapter.bluetoothLeScanner).scanCallbacks.single()

  /** An advertisement whose manufacturer data is [packetInfo] then [raw], little-endian, with no company id. */
  private fun advertise(rssi: Int, packetInfo: Int, raw: Long) =
    scanCallback().onScanResult(
      ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
      scanResult(sensor, rssi, 0xFF to byteArrayOf(packetInfo.toByte()) + le(raw, 7)),
    )

  /** Plays the HTP.xw: connects, and its service holds [characteristics]. */
  private fun connect(vararg characteristics: BluetoothGattCharacteristic, serviceId: Int = 0x0000): BluetoothGatt {
    js.call { sensorPush.connectToSensorPush(sensor.address, it) }
    // Takes the newest GATT, because a test may connect more than once.
    val gatt = shadowOf(sensor).bluetoothGatts.last()
    // serviceId 0 gives the service UUID the scan filter uses; any other id leaves the module
    // without its service.
    val service = UUID.fromString("EF09%04X-11D6-42BA-93B8-9DD7EC090AB0".format(serviceId))
    shadowOf(gatt).addDiscoverableService(
      BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        characteristics.forEach { addCharacteristic(it) }
      },
    )
    shadowOf(gatt).notifyConnection(sensor.address)
    // Runs the work the module posted after connecting, such as its service discovery.
    idleFor(0)
    return gatt
  }

  /**
   * Id 123456789 gives deviceId sensorpush-123456789, 3012 gives batteryVoltage 3.012, and the six
   * bytes give MAC AA:BB:CC:01:02:03 in order.
   */
  private fun connectHtpXw(model: Int = 0) =
    connect(
      characteristic(0x01, le(123456789, 4)),
      characteristic(0x02, byteArrayOf(model.toByte())),
      characteristic(0x07, le(3012, 2)),
      characteristic(0x0D, byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0x01, 0x02, 0x03)),
      temperature,
      humidity,
      pressure,
    )

  /** Answers each trigger write with a measurement, as the sensor does within 160 ms. */
  @Suppress("DEPRECATION")
  private fun measure(celsius: Long, humidityPct: Long, pascal: Long) {
    // Lets the module issue its first trigger; each value is then in place before the 160 ms in
    // which it is read.
    idleFor(0)
    temperature.value = le(celsius, 4)
    idleFor(160)
    humidity.value = le(humidityPct, 4)
    idleFor(160)
    pressure.value = le(pascal, 4)
    idleFor(160)
  }

  private fun withoutTimestamp(map: Map<String, Any?>) = map - "timestamp"

  @Test
  fun scanFindsSensorsAndDecodesAdvertisements() {
    assertEquals(true, js.call(sensorPush::scanForSensorPushDevices).value)
    val filter = shadowOf(js.adapter.bluetoothLeScanner).activeScans.single().scanFilters().single()
    // The scan is filtered by the service UUID ending 0AB0.
    assertEquals(ParcelUuid.fromString("EF090000-11D6-42BA-93B8-9DD7EC090AB0"), filter.serviceUuid)

    // HT.w: temperature digit 26000 (25.0 C) and humidity digit 20000 (50.0 %).
    advertise(-70, 0x04, 66001L * 20000 + 26000)
    for (event in listOf("sensorPushDeviceDiscovered", "sensorPushAdvertisementReading")) {
      val reading = js.events(event).single()
      assertEquals("HT.w", reading["deviceType"])
      assertEquals(25.0, reading["temperatureC"])
      assertEquals(77.0, reading["temperatureF"])
      assertEquals(50.0, reading["humidityPct"])
      assertEquals(sensor.address, reading["address"])
    }

    // The scan stops by itself within 20 s, emitting one event and removing its callback.
    idleFor(20_000)
    assertEquals(1, js.events("sensorPushScanStopped").size)
    assertTrue(shadowOf(js.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
  }

  @Test
  fun advertisementRulesThrottleSightingsAndGivePressure() {
    js.call(sensorPush::scanForSensorPushDevices)
    // With no time passing, -76 after -80 adds no discovery event, but -71 adds one.
    advertise(-80, 0x04, 26000)
    advertise(-76, 0x04, 26000)
    assertEquals(1, js.events("sensorPushDeviceDiscovered").size)
    advertise(-71, 0x04, 26000)
    assertEquals(2, js.events("sensorPushDeviceDiscovered").size)

    // HTP.xw: digits for 25.0 C, 50.0 % and 101320 Pa.
    advertise(-70, 0x00, 26000 + 72001L * (20000 + 40001L * 71320))
    // Packet info 0x00 here, rather than 0x04, is what makes this reading an HTP.xw.
    val reading = js.events("sensorPushAdvertisementReading").last()
    assertEquals("HTP.xw", reading["deviceType"])
    assertEquals(25.0, reading["temperatureC"])
    assertEquals(50.0, reading["humidityPct"])
    assertEquals(1013.2, reading["pressureHpa"])
  }

  @Test
  fun scanIsRefusedWithoutBluetoothOrPermission() {
    shadowOf(js.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    assertEquals("permission_denied", js.call(sensorPush::scanForSensorPushDevices).code)
    shadowOf(js.adapter).setEnabled(false)
    // Permission is still denied here, so the Bluetooth state is checked first; the failure is
    // also emitted as an event.
    assertEquals("bluetooth_off", js.call(sensorPush::scanForSensorPushDevices).code)
    assertEquals(1, js.events("sensorPushBluetoothOff").size)
  }

  @Test
  fun connectReportsReadyAndDisconnectClosesTheLink() {
    val gatt = connectHtpXw()
    assertEquals(
      listOf("sensorPushConnecting", "sensorPushConnected", "sensorPushReady"),
      js.events().map { it.first },
    )
    assertEquals(sensor.address, js.events("sensorPushReady").single()["deviceId"])

    assertEquals(true, js.call(sensorPush::disconnectSensorPush).value)
    assertEquals(1, js.events("sensorPushDisconnected").size)
    // Disconnecting closes the GATT, not just the link.
    assertTrue(shadowOf(gatt).isClosed)
  }

  @Test
  fun connectionFailuresAreReported() {
    val gatt = connect(serviceId = 0x0001)
    // The wrong service UUID is reported as an error event, not a rejection.
    assertEquals("service_missing", js.events("sensorPushError").single()["code"])

    // A disconnect with a non-zero status reports connection_failed and closes the GATT.
    shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
    assertEquals("connection_failed", js.events("sensorPushError").last()["code"])
    assertTrue(shadowOf(gatt).isClosed)
  }

  @Test
  fun readCurrentEnvironmentDecodesTheSensorValues() {
    connectHtpXw()
    val promise = js.call(sensorPush::readCurrentEnvironment)
    // Hundredths: 2350 gives 23.5 °C, 5230 gives 52.3 %, and 10132000 Pa/100 gives 1013.2 hPa.
    measure(celsius = 2350, humidityPct = 5230, pascal = 10132000)

    val reading = withoutTimestamp((promise.value as WritableMap).toHashMap())
    assertEquals(
      mapOf(
        "deviceId" to "sensorpush-123456789",
        "modelIdentifier" to 0,
        "isHtpXw" to true,
        "batteryVoltage" to 3.012,
        "macAddress" to "AA:BB:CC:01:02:03",
        "temperatureC" to 23.5,
        "temperatureF" to 74.3,
        "humidityPct" to 52.3,
        "pressureHpa" to 1013.2,
        "sensorSource" to "sensorpush_htp_xw",
        "address" to sensor.address,
      ),
      reading,
    )
    // The same reading is also emitted as an event.
    assertEquals(reading, withoutTimestamp(js.events("sensorPushReading").single()))
  }

  @Test
  fun readCurrentEnvironmentRejectsWithoutLinkWhileBusyAndForBadValues() {
    assertEquals("not_connected", js.call(sensorPush::readCurrentEnvironment).code)

    connectHtpXw(model = 1)
    val first = js.call(sensorPush::readCurrentEnvironment)
    // A second read while one is pending is rejected at once.
    assertEquals("read_in_progress", js.call(sensorPush::readCurrentEnvironment).code)
    measure(celsius = 2350, humidityPct = 5230, pascal = 10132000)
    // The unsupported model is only reported once the read has finished.
    assertEquals("unsupported_model", first.code)

    // Reconnects without a temperature characteristic, so a read cannot produce a valid value.
    connect(characteristic(0x02, byteArrayOf(0)), humidity, pressure)
    val noTemperature = js.call(sensorPush::readCurrentEnvironment)
    idleFor(1_000)
    assertEquals("invalid_reading", noTemperature.code)

    val cutOff = js.call(sensorPush::readCurrentEnvironment)
    js.call(sensorPush::disconnectSensorPush)
    // A pending read is rejected as soon as the link is closed.
    assertEquals("disconnected", cutOff.code)
  }
}
