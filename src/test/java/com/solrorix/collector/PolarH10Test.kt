/*
 * Tests the Polar module against bonded devices, one scanned advertisement and a strap played by
 * connectPolarStrap. connectStrap opens the module's connection and then supplies the strap's
 * services with battery at 87. Heart-rate notifications are injected through the GATT callback the
 * module registered.
 */
package com.solrorix.collector

import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolarH10Test {
  private val js = JsSide()
  private val polar = js.module<PolarH10Module>("PolarH10Module")
  private val strap = device("A0:9E:1A:00:00:01", "Polar H10 ABC12345")
  private val measurement = heartRateMeasurement()

  init {
    // Two bonded devices are named Polar H10 and one is not; the scan test expects an event only
    // for the two Polar straps.
    shadowOf(js.adapter).setBondedDevices(
      setOf(strap, device("A0:9E:1A:00:00:02", "Polar H10"), device("11:22:33:44:55:66", "Headphones")),
    )
  }

  private fun scanCallback(): ScanCallback = shadowOf(js.adapter.bluetoothLeScanner).scanCallbacks.single()

  private fun connectStrap(): BluetoothGatt {
    js.call { polar.connectToPolar("ABC12345", strap.address, it) }
    // connectToPolar opens the GATT; only then can connectPolarStrap give it services and connect
    // it.
    return shadowOf(strap).bluetoothGatts.single().also { connectPolarStrap(it, measurement, batteryLevel = 87) }
  }

  @Test
  fun scanReportsBondedThenFoundPolarDevices() {
    assertEquals(true, js.call(polar::scanForPolarDevices).value)
    // AD type 0x09 carries the name, and 0x03 lists the 16-bit UUID 0x180D, little-endian, which
    // marks the Heart Rate service.
    val found = scanResult(device("C0:FF:EE:00:00:03", null), -60, 0x09 to "Polar H10 1234ABCD".toByteArray(), 0x03 to byteArrayOf(0x0D, 0x18))
    scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found)

    val discovered = js.events("polarDeviceDiscovered")
    // Bonded straps come first: the id after "Polar H10 " in the name, or the address where there
    // is none; the scanned strap comes last.
    assertEquals(listOf("ABC12345", "A0:9E:1A:00:00:02", "1234ABCD"), discovered.map { it["deviceId"] })
    // A scanned device carries no isBonded key.
    assertEquals(listOf(true, true, null), discovered.map { it["isBonded"] })
    assertEquals(-60, discovered[2]["rssi"])
    assertEquals(true, discovered[2]["hasHeartRateService"])

    js.call(polar::stopScanForPolarDevices)
    // Stopping removes the scan callback.
    assertTrue(shadowOf(js.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
  }

  @Test
  fun connectReportsFeaturesAndDisconnect() {
    connectStrap()
    // Battery events are filtered out, so only the order of the other events is checked.
    assertEquals(
      listOf("polarConnecting", "polarConnecting", "polarConnected", "polarFeatureReady", "polarFeatureReady"),
      js.events().map { it.first }.filter { it != "polarBatteryLevel" },
    )
    assertEquals(listOf("FEATURE_HR", "FEATURE_BATTERY_INFO"), js.events("polarFeatureReady").map { it["feature"] })

    assertEquals(true, js.call(polar::disconnectPolar).value)
    assertEquals("ABC12345", js.events("polarDisconnected").single()["deviceId"])
  }

  @Test
  fun heartRateStreamsBpmAndRrIntervals() {
    val gatt = connectStrap()
    assertEquals(true, js.call(polar::startHeartRateStream).value)
    // Flags 0x10: 8-bit rate and RR intervals; 72 bpm, one RR of 1024/1024 s.
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0x10, 72, 0x00, 0x04))

    val sample = js.events("polarHeartRate").single()
    assertEquals(72, sample["bpm"])
    assertEquals(listOf(1000), sample["rrIntervalsMs"])

    js.call(polar::stopHeartRateStream)
    // After stopping, a notification with an 8-bit 80 bpm and no RR intervals must add no event.
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0x00, 80))
    assertEquals(1, js.events("polarHeartRate").size)
  }

  @Test
  fun batteryLevelIsReadFromTheStrap() {
    connectStrap()
    assertEquals(87, js.call(polar::getPolarBatteryLevel).value)
    // The promise resolves with the level connectPolarStrap set, and both battery events carry the
    // same value.
    assertEquals(listOf(87, 87), js.events("polarBatteryLevel").map { it["batteryLevel"] })
  }

  @Test
  fun ecgResearchModeIsDisabledInThisBuild() {
    // Starting ECG rejects with this code, while stopping still resolves true.
    assertEquals("research_mode_disabled", js.call(polar::startEcgResearchStream).code)
    assertEquals(true, js.call(polar::stopEcgResearchStream).value)
  }

  @Test
  fun callsWithoutAReadyDeviceAreRejectedOrFallBack() {
    // Without an address the connection fails at once.
    assertEquals("connect_failed", js.call { polar.connectToPolar("", null, it) }.code)
    assertEquals("not_connected", js.call(polar::startHeartRateStream).code)
    // The battery read falls back to -1 instead of rejecting.
    assertEquals(-1, js.call(polar::getPolarBatteryLevel).value)

    js.call { polar.connectToPolar("ABC12345", strap.address, it) }
    // The module is connecting but no services were discovered, since connectPolarStrap is not run
    // here.
    assertEquals("feature_not_ready", js.call(polar::startHeartRateStream).code)

    js.call(polar::scanForPolarDevices)
    // A scan failure arrives as a polarError event, not as a rejection.
    scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
    assertEquals("scan_failed", js.events("polarError").single()["code"])
  }
}
