/*
 * Walks each module once in the order the JavaScript side would, printing results instead of
 * asserting. The scan and GATT callbacks that the modules register are driven by hand to inject
 * one advertisement and one heart-rate notification. connectPolarStrap has to follow
 * connectToPolar, because the strap's GATT exists only after the module opens it.
 */
package com.solrorix.collector

import android.bluetooth.le.ScanSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, left out of the test run: does the JavaScript side's part against
 * MainApplication under Robolectric, plays a SensorPush HT.w and a Polar H10 (heart rate, battery 64 %) through Robolectric's
 * Bluetooth shadows, and prints each promise's result and each event.
 * Run it with: mvn -q test -Dtest=CollectorExample
 */
@RunWith(RobolectricTestRunner::class)
class CollectorExample {
  private val js = JsSide()
  /**
   * Count of events already printed, so each show prints only newer ones.
   */
  private var shownEvents = 0

  /** Prints the events emitted since the last call, then makes [call] and prints its result. */
  private fun show(call: String, method: (JsPromise) -> Unit) {
    showEvents()
    // The promise is printed straight after the call; a result settled later would show as
    // "resolved null".
    println("$call -> ${JsPromise().also(method)}")
    showEvents()
  }

  private fun showEvents() {
    // The timestamp is dropped from each printed payload.
    js.events().drop(shownEvents).forEach { (name, payload) -> println("  event $name ${payload - "timestamp"}") }
    shownEvents = js.events().size
  }

  @Test
  fun run() {
    val commands = js.module<CedarDeviceCommandModule>("CedarDeviceCommands")
    show("CedarDeviceCommands.getCapabilities") { commands.getCapabilities(it) }

    val sensorPush = js.module<SensorPushModule>("SensorPushModule")
    show("SensorPushModule.scanForSensorPushDevices") { sensorPush.scanForSensorPushDevices(it) }
    // An HT.w advertisement: packet info 0x04, then the value 66001 * 20000 + 26000, little-endian.
    val advertisement = byteArrayOf(0x04) + ByteArray(4) { (1320046000L shr (8 * it)).toByte() }
    // The module's scan callback is the only one registered; it gets the bytes as manufacturer
    // data, AD type 0xFF, at RSSI -70.
    shadowOf(js.adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(
      ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
      scanResult(device("D1:00:00:00:00:01", null), -70, 0xFF to advertisement),
    )
    show("SensorPushModule.stopScanForSensorPushDevices") { sensorPush.stopScanForSensorPushDevices(it) }

    val polar = js.module<PolarH10Module>("PolarH10Module")
    val strap = device("A0:9E:1A:00:00:01", "Polar H10 ABC12345")
    // The first argument is empty here; the address alone picks the strap.
    show("PolarH10Module.connectToPolar") { polar.connectToPolar("", strap.address, it) }
    // connectToPolar opened exactly one GATT on the strap, which then plays the connected strap.
    val gatt = shadowOf(strap).bluetoothGatts.single()
    val measurement = heartRateMeasurement()
    connectPolarStrap(gatt, measurement, batteryLevel = 64)
    show("PolarH10Module.startHeartRateStream") { polar.startHeartRateStream(it) }
    // 16-bit rate 128 bpm with RR intervals 480/1024 s and 470/1024 s.
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0x11, -128, 0, -32, 1, -42, 1))
    show("PolarH10Module.getPolarBatteryLevel") { polar.getPolarBatteryLevel(it) }
    show("PolarH10Module.disconnectPolar") { polar.disconnectPolar(it) }
  }
}
