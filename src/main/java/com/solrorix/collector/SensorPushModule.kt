/*
 * Bridges a Bluetooth LE environmental sensor to React Native JS through promises and device
 * events. A scan filtered on one service UUID gathers per-candidate statistics, decodes readings
 * packed into manufacturer data and emits throttled discovery events until a stop call or the
 * timeout. Connecting opens a GATT link; readCurrentEnvironment then fills a queue of read,
 * trigger-write, delay and completion steps that run one at a time on the main looper, each
 * releasing the next through finishGattOp. gatt, readPromise, the queue and currentReading are
 * shared across these steps, and the characteristic lookups only succeed after service discovery
 * has finished.
 */
package com.solrorix.collector

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.UUID

class SensorPushModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  companion object {
    private const val TAG = "CedarSensorPush"
    /**
     * Delay after which scanTimeout ends a scan no one stopped.
     */
    private const val SCAN_TIMEOUT_MS = 20_000L
    /**
     * Minimum gap between discovery events for one candidate key, unless its best RSSI jumps.
     */
    private const val DISCOVERY_THROTTLE_MS = 1_500L

    /**
     * Used both as the scan filter and as the service that every characteristic lookup goes
     * through.
     */
    private val SERVICE_UUID: UUID = UUID.fromString("EF090000-11D6-42BA-93B8-9DD7EC090AB0")
    private val DEVICE_ID_UUID: UUID = UUID.fromString("EF090001-11D6-42BA-93B8-9DD7EC090AA9")
    private val DEVICE_VERSION_UUID: UUID = UUID.fromString("EF090002-11D6-42BA-93B8-9DD7EC090AA9")
    private val BATTERY_UUID: UUID = UUID.fromString("EF090007-11D6-42BA-93B8-9DD7EC090AA9")
    private val MAC_UUID: UUID = UUID.fromString("EF09000D-11D6-42BA-93B8-9DD7EC090AA9")
    private val TEMP_UUID: UUID = UUID.fromString("EF090080-11D6-42BA-93B8-9DD7EC090AA9")
    private val HUMIDITY_UUID: UUID = UUID.fromString("EF090081-11D6-42BA-93B8-9DD7EC090AA9")
    private val PRESSURE_UUID: UUID = UUID.fromString("EF090082-11D6-42BA-93B8-9DD7EC090AA9")
  }

  /**
   * Queued GATT steps, their delays, service discovery and the scan timeout all run through this
   * main-looper handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val bluetoothManager: BluetoothManager =
    context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
  /**
   * Read again on each access; null when the device has no Bluetooth adapter.
   */
  private val adapter: BluetoothAdapter? get() = bluetoothManager.adapter

  private var scanCallback: ScanCallback? = null
  private var gatt: BluetoothGatt? = null
  private var connectedAddress: String? = null
  private var readPromise: Promise? = null
  /**
   * True from dispatch of a queued step until that step calls finishGattOp; only changed inside
   * synchronized methods.
   */
  private var opInFlight = false
  /**
   * Steps run in insertion order; each must end in exactly one finishGattOp, directly or through a
   * GATT callback or delayed post, or the queue stalls.
   */
  private val gattOps = ArrayDeque<() -> Unit>()
  /**
   * Cleared at the start of each read and filled by handleCharacteristicValue; insertion order
   * fixes the key order of the reading payload.
   */
  private val currentReading = linkedMapOf<String, Any?>()
  /**
   * Keyed by candidateKey and cleared at each scan start, so counts and first-seen times cover one
   * scan only.
   */
  private val scanCandidates = linkedMapOf<String, SensorPushCandidate>()
  private val emittedCandidatesAt = linkedMapOf<String, Long>()

  override fun getName(): String = "SensorPushModule"

  @ReactMethod
  fun scanForSensorPushDevices(promise: Promise) {
    if (!canUseBluetooth(promise)) return

    // Stops any earlier scan and cancels its timeout, so at most one callback is registered.
    stopScanInternal()
    val scanner = adapter?.bluetoothLeScanner
    if (scanner == null) {
      promise.reject("scanner_unavailable", "Bluetooth scanner is unavailable")
      return
    }

    scanCandidates.clear()
    emittedCandidatesAt.clear()

    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .build()

    scanCallback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        emitDiscovered(result)
      }

      override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach { emitDiscovered(it) }
      }

      override fun onScanFailed(errorCode: Int) {
        emitError("scan_failed", "SensorPush scan failed: $errorCode")
      }
    }

    val serviceFilter = ScanFilter.Builder()
      .setServiceUuid(ParcelUuid(SERVICE_UUID))
      .build()

    scanner.startScan(listOf(serviceFilter), settings, scanCallback)
    // Resolving only confirms the scan started; devices arrive later as events.
    mainHandler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS)
    Log.i(TAG, "Started SensorPush scan")
    promise.resolve(true)
  }

  @ReactMethod
  fun stopScanForSensorPushDevices(promise: Promise) {
    stopScanInternal()
    promise.resolve(true)
  }

  @ReactMethod
  fun connectToSensorPush(address: String, promise: Promise) {
    if (!canUseBluetooth(promise)) return

    val device = adapter?.getRemoteDevice(address)
    if (device == null) {
      promise.reject("device_not_found", "SensorPush device is not available")
      return
    }

    stopScanInternal()
    // Drops any previous link first, which also rejects a read still pending on it.
    closeGatt()
    // Kept for readingPayload, which adds it as the reading's address.
    connectedAddress = address
    emitConnection("sensorPushConnecting", device)
    // autoConnect is false and LE transport is forced; the outcome arrives in gattCallback, not in
    // this promise.
    gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    promise.resolve(true)
  }

  @ReactMethod
  fun disconnectSensorPush(promise: Promise) {
    closeGatt()
    promise.resolve(true)
  }

  @ReactMethod
  @Synchronized
  fun readCurrentEnvironment(promise: Promise) {
    if (gatt == null) {
      promise.reject("not_connected", "No SensorPush HTP.xw is connected")
      return
    }
    if (readPromise != null) {
      promise.reject("read_in_progress", "SensorPush read already in progress")
      return
    }

    // The instance-level lock makes this check and the assignment atomic against closeGatt and the
    // queue methods.
    readPromise = promise
    currentReading.clear()

    // Identity values are read first; each measurement then gets a trigger write, a 160 ms wait
    // and a read, in that order.
    queueRead(DEVICE_ID_UUID)
    queueRead(DEVICE_VERSION_UUID)
    queueRead(BATTERY_UUID)
    // Optional: a missing characteristic here raises no error event.
    queueRead(MAC_UUID, optional = true)
    queueWriteTrigger(TEMP_UUID)
    queueDelay(160)
    queueRead(TEMP_UUID)
    queueWriteTrigger(HUMIDITY_UUID)
    queueDelay(160)
    queueRead(HUMIDITY_UUID)
    queueWriteTrigger(PRESSURE_UUID)
    queueDelay(160)
    queueRead(PRESSURE_UUID)
    queueCompleteReading()
    // Starts the chain; later steps are pulled by finishGattOp.
    drainGattQueue()
  }

  override fun invalidate() {
    super.invalidate()
    stopScanInternal()
    closeGatt()
  }

  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
    // JS NativeEventEmitter contract.
  }

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {
    // JS NativeEventEmitter contract.
  }

  /**
   * Posted at scan start and removed by stopScanInternal, so the stopped event is sent only when
   * the timeout fires.
   */
  private val scanTimeout = Runnable {
    stopScanInternal()
    sendEvent(
      "sensorPushScanStopped",
      Arguments.createMap().apply { putDouble("timestamp", System.currentTimeMillis().toDouble()) },
    )
  }

  private val gattCallback = object : BluetoothGattCallback() {
    // Runs off the main thread; discoverServices is posted back to the main handler.
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      // Any non-success status, whatever the new state, closes the link and rejects a pending
      // read.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        emitError("connection_failed", "SensorPush connection failed with status $status")
        closeGatt()
        return
      }

      when (newState) {
        BluetoothProfile.STATE_CONNECTED -> {
          Log.i(TAG, "Connected to SensorPush ${gatt.device.address}")
          emitConnection("sensorPushConnected", gatt.device)
          mainHandler.post { gatt.discoverServices() }
        }
        BluetoothProfile.STATE_DISCONNECTED -> {
          emitConnection("sensorPushDisconnected", gatt.device)
          closeGatt()
        }
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      // The ready event is emitted only when the primary service is present.
      if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(SERVICE_UUID) == null) {
        emitError("service_missing", "SensorPush primary service was not found")
      } else {
        emitConnection("sensorPushReady", gatt.device)
      }
    }

    // Callback with the value passed in; the queue advances even after a failed read, so later
    // steps still run.
    override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
      status: Int,
    ) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        handleCharacteristicValue(characteristic.uuid, value)
      } else {
        emitError("read_failed", "SensorPush read failed for ${characteristic.uuid}")
      }
      finishGattOp()
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      // Older callback form; a null value becomes empty, which handleCharacteristicValue ignores.
      onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicWrite(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        emitError("write_failed", "SensorPush write failed for ${characteristic.uuid}")
      }
      finishGattOp()
    }
  }

  /**
   * The lambda reads gatt when dispatched, not when queued, so a link closed in between leads to
   * the missing-characteristic path.
   */
  private fun queueRead(uuid: UUID, optional: Boolean = false) {
    gattOps.add {
      val characteristic = gatt?.getService(SERVICE_UUID)?.getCharacteristic(uuid)
      if (characteristic == null) {
        if (!optional) emitError("characteristic_missing", "SensorPush characteristic missing: $uuid")
        finishGattOp()
      } else if (gatt?.readCharacteristic(characteristic) != true) {
        finishGattOp()
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun queueWriteTrigger(uuid: UUID) {
    gattOps.add {
      val characteristic = gatt?.getService(SERVICE_UUID)?.getCharacteristic(uuid)
      if (characteristic == null) {
        emitError("characteristic_missing", "SensorPush characteristic missing: $uuid")
        finishGattOp()
      } else if (
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          gatt?.writeCharacteristic(
            characteristic,
            byteArrayOf(0x01, 0x00, 0x00, 0x00),
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
          ) != BluetoothGatt.GATT_SUCCESS
        } else {
          // Android 12 has only the older write, which takes the value from the characteristic.
          characteristic.value = byteArrayOf(0x01, 0x00, 0x00, 0x00)
          gatt?.writeCharacteristic(characteristic) != true
        }
      ) {
        finishGattOp()
      }
    }
  }

  /**
   * opInFlight stays true during the wait, so no other step can start before the delay ends.
   */
  private fun queueDelay(ms: Long) {
    gattOps.add {
      mainHandler.postDelayed({ finishGattOp() }, ms)
    }
  }

  private fun queueCompleteReading() {
    gattOps.add {
      // Taking the promise first frees readCurrentEnvironment for a new request before this step
      // finishes.
      val promise = readPromise
      readPromise = null
      val temperatureF = currentReading["temperatureF"] as? Double
      val humidityPct = currentReading["humidityPct"] as? Double
      val isHtpXw = currentReading["isHtpXw"] as? Boolean

      when {
        // The model check comes first: a device whose model byte is non-zero is rejected even if
        // temperature and humidity were read.
        isHtpXw == false -> promise?.reject("unsupported_model", "This SensorPush device is not an HTP.xw.")
        promise == null -> Unit
        temperatureF != null && humidityPct != null -> {
          val timestamp = System.currentTimeMillis().toDouble()
          // Event and result each get their own map, built from the same timestamp, so both carry
          // identical values.
          sendEvent("sensorPushReading", readingPayload(timestamp))
          promise.resolve(readingPayload(timestamp))
        }
        else -> promise.reject("invalid_reading", "SensorPush reading did not include temperature and humidity")
      }
      finishGattOp()
    }
  }

  @Synchronized
  private fun drainGattQueue() {
    // Returns while a step is in flight; finishGattOp calls back here once that step ends.
    if (opInFlight) return
    val op = gattOps.poll() ?: return
    opInFlight = true
    mainHandler.post { op() }
  }

  @Synchronized
  private fun finishGattOp() {
    opInFlight = false
    drainGattQueue()
  }

  private fun handleCharacteristicValue(uuid: UUID, value: ByteArray) {
    // Empty values are ignored, so the matching key is absent and a missing temperature leads to
    // invalid_reading.
    if (value.isEmpty()) return

    when (uuid) {
      DEVICE_ID_UUID -> if (value.size >= 4) {
        // Unsigned, so bytes FF FF FF FF give 4294967295 rather than -1.
        currentReading["deviceId"] = "sensorpush-${unsignedIntLe(value)}"
      }
      DEVICE_VERSION_UUID -> {
        currentReading["modelIdentifier"] = value[0].toInt() and 0xFF
        // The model flag is true only for model byte 0.
        currentReading["isHtpXw"] = value[0].toInt() and 0xFF == 0
      }
      BATTERY_UUID -> if (value.size >= 2) {
        // Little-endian signed millivolts: 3012 becomes 3.012.
        currentReading["batteryVoltage"] = signedShortLe(value, 0) / 1000.0
      }
      MAC_UUID -> if (value.size >= 6) {
        currentReading["macAddress"] = value.take(6).joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
      }
      TEMP_UUID -> if (value.size >= 4) {
        // Hundredths of a degree: raw 2316 gives 23.16 °C, stored as 23.2, and 73.688 °F, stored
        // as 73.7.
        val celsius = signedIntLe(value) / 100.0
        currentReading["temperatureC"] = round1(celsius)
        currentReading["temperatureF"] = round1(celsius * 9 / 5 + 32)
      }
      HUMIDITY_UUID -> if (value.size >= 4) {
        currentReading["humidityPct"] = round1(signedIntLe(value) / 100.0)
      }
      PRESSURE_UUID -> if (value.size >= 4) {
        // Raw 10131230 divided twice by 100 gives 1013.123, stored as 1013.1.
        currentReading["pressureHpa"] = round1(signedIntLe(value) / 100.0 / 100.0)
      }
    }
  }

  private fun emitDiscovered(result: ScanResult) {
    val device = result.device
    val record = result.scanRecord
    // Prefers the advertised name, then the device's cached name.
    val name = record?.deviceName ?: device.name ?: "SensorPush"
    val decoded = decodeAdvertisement(result)
    // Results without a service UUID list are kept; only a list lacking the SensorPush service rejects them.
    val hasSensorPush =
      name.contains("SensorPush", ignoreCase = true) ||
        decoded != null ||
        result.scanRecord?.serviceUuids?.any { it.uuid == SERVICE_UUID } != false
    if (!hasSensorPush) {
      return
    }
    val key = candidateKey(result, decoded)
    val now = System.currentTimeMillis().toDouble()
    // Null on the first sighting in this scan, which starts counts at 1 and first-seen at now.
    val previous = scanCandidates[key]
    val candidate =
      SensorPushCandidate(
        key = key,
        address = device.address,
        name = if (name.equals("SensorPush", ignoreCase = true)) "Nearby SensorPush signal" else name,
        bestRssi = maxOf(previous?.bestRssi ?: result.rssi, result.rssi),
        latestRssi = result.rssi,
        seenCount = (previous?.seenCount ?: 0) + 1,
        firstSeenAt = previous?.firstSeenAt ?: now,
        lastSeenAt = now,
        hasService = result.scanRecord?.serviceUuids?.any { it.uuid == SERVICE_UUID } == true,
        decoded = decoded,
      )
    scanCandidates[key] = candidate

    val lastEmittedAt = emittedCandidatesAt[key] ?: 0L
    val emitAt = System.currentTimeMillis()
    // Last emit at 1000 ms and now 2000 ms is under the throttle, so it emits only if best RSSI
    // beat the previous best by more than 4, e.g. -65 against -70. A first sighting has no stored
    // time, so it always emits.
    val shouldEmit =
      emitAt - lastEmittedAt >= DISCOVERY_THROTTLE_MS ||
        candidate.bestRssi > ((previous?.bestRssi ?: -127) + 4)
    if (!shouldEmit) {
      return
    }
    emittedCandidatesAt[key] = emitAt

    sendEvent("sensorPushDeviceDiscovered", discoveryPayload(candidate))
    if (decoded != null) {
      // Decoded candidates send the same map shape a second time under a reading event.
      sendEvent("sensorPushAdvertisementReading", discoveryPayload(candidate))
    }
  }

  private fun readingPayload(timestamp: Double): WritableMap {
    val map = Arguments.createMap()
    // Only String, Int, Double and Boolean values are copied; any other value is left out.
    currentReading.forEach { (key, value) ->
      when (value) {
        is String -> map.putString(key, value)
        is Int -> map.putInt(key, value)
        is Double -> map.putDouble(key, value)
        is Boolean -> map.putBoolean(key, value)
      }
    }
    map.putDouble("timestamp", timestamp)
    map.putString("sensorSource", "sensorpush_htp_xw")
    connectedAddress?.let { map.putString("address", it) }
    return map
  }

  private data class SensorPushCandidate(
    val key: String,
    val address: String,
    val name: String,
    val bestRssi: Int,
    val latestRssi: Int,
    val seenCount: Int,
    val firstSeenAt: Double,
    val lastSeenAt: Double,
    val hasService: Boolean,
    val decoded: AdvertisementReading?,
  )

  private data class AdvertisementReading(
    val deviceType: String,
    val temperatureC: Double,
    val humidityPct: Double,
    val pressureHpa: Double?,
  )

  /**
   * deviceId carries the candidate key, not the address, and rssi repeats latestRssi.
   */
  private fun discoveryPayload(candidate: SensorPushCandidate): WritableMap =
    Arguments.createMap().apply {
      putString("candidateKey", candidate.key)
      putString("address", candidate.address)
      putString("deviceId", candidate.key)
      putString("name", candidate.name)
      putInt("rssi", candidate.latestRssi)
      putInt("bestRssi", candidate.bestRssi)
      putInt("latestRssi", candidate.latestRssi)
      putInt("seenCount", candidate.seenCount)
      putDouble("timestamp", candidate.lastSeenAt)
      putDouble("lastSeenAt", candidate.lastSeenAt)
      putBoolean("hasSensorPushService", candidate.hasService)
      putBoolean("advertisementDecoded", candidate.decoded != null)
      candidate.decoded?.let { reading ->
        putString("deviceType", reading.deviceType)
        putDouble("temperatureC", reading.temperatureC)
        // Fahrenheit is derived from the already rounded Celsius value.
        putDouble("temperatureF", round1(reading.temperatureC * 9 / 5 + 32))
        putDouble("humidityPct", reading.humidityPct)
        reading.pressureHpa?.let { putDouble("pressureHpa", it) }
      }
    }

  private fun candidateKey(result: ScanResult, decoded: AdvertisementReading?): String {
    // The same address with a different type or manufacturer prefix becomes a separate candidate.
    val mfg = manufacturerSignature(result)
    val type = decoded?.deviceType ?: "unknown"
    // For example an address, type HT.w and signature 1234:0AFF join as address:HT.w:1234:0AFF.
    return "${result.device.address}:$type:$mfg"
  }

  private fun manufacturerSignature(result: ScanResult): String {
    // Only the first manufacturer entry is used, with at most its first 6 bytes in uppercase hex.
    val record = result.scanRecord ?: return "no-mfg"
    val data = record.manufacturerSpecificData
    if (data.size() == 0) return "no-mfg"
    val id = data.keyAt(0)
    val bytes = data.valueAt(0) ?: ByteArray(0)
    return "$id:${bytes.take(6).joinToString("") { "%02X".format(it.toInt() and 0xFF) }}"
  }

  private fun decodeAdvertisement(result: ScanResult): AdvertisementReading? {
    val record = result.scanRecord ?: return null
    val nestedFrames = mutableListOf<ByteArray>()
    val data = record.manufacturerSpecificData
    for (index in 0 until data.size()) {
      val key = data.keyAt(index)
      val value = data.valueAt(index) ?: continue
      // Put the little-endian manufacturer id back in front of the payload.
      val prefixedValue = ByteArray(value.size + 2)
      prefixedValue[0] = (key and 0xFF).toByte()
      prefixedValue[1] = ((key shr 8) and 0xFF).toByte()
      System.arraycopy(value, 0, prefixedValue, 2, value.size)
      nestedFrames += prefixedValue
    }

    // Frames are tried last first; the first that decodes is returned and the rest are ignored.
    nestedFrames.asReversed().forEach { nestedData ->
      if (nestedData.size < 5) return@forEach
      // The id bytes belong to the frame: its low byte is the packet-info byte. Frames under 5 bytes
      // are skipped so at least four value bytes follow it.
      val packetInfo = nestedData[0]
      // Frames whose low two bits are set are skipped.
      if ((packetInfo.toInt() and 0x03) != 0) return@forEach
      // Masked before shifting: byte 0x04 gives 1 + 64 = 65, byte 0x00 gives 64.
      val deviceType = (packetInfo.toInt() and 0xFF shr 2) + 64
      // Each field is (min, max, step); the fields are packed as mixed-radix digits of one integer.
      val fields = when (deviceType) {
        65 -> listOf(
          doubleArrayOf(-40.0, 125.0, 0.0025),
          doubleArrayOf(0.0, 100.0, 0.0025),
        )
        64 -> listOf(
          doubleArrayOf(-40.0, 140.0, 0.0025),
          doubleArrayOf(0.0, 100.0, 0.0025),
          doubleArrayOf(30_000.0, 125_000.0, 1.0),
        )
        else -> return@forEach
      }

      // Bytes after the info byte form one little-endian integer, the first of them being least
      // significant.
      val totalRawValue = (1 until nestedData.size).fold(0L) { acc, byteIndex ->
        acc + ((nestedData[byteIndex].toLong() and 0xFF) shl ((byteIndex - 1) * 8))
      }
      val results = mutableListOf<Double>()
      var maxFieldValue = 1L
      var divisor = 1L
      fields.forEach { field ->
        val radix = ((field[1] - field[0]) / field[2] + (field[2] / 2.0)).toLong() + 1L
        maxFieldValue *= radix
        // For type 65, raw 26000 + 66001 × 20000 leaves remainder 26000, so 26000 × 0.0025 - 40 =
        // 25.0 °C; the next field divides by 66001 to get 20000, so 50.0 %.
        val remainder = totalRawValue % maxFieldValue
        val value = (remainder / divisor) * field[2] + field[0]
        results += round2(value)
        divisor *= radix
      }

      return AdvertisementReading(
        deviceType = if (deviceType == 64) "HTP.xw" else "HT.w",
        temperatureC = results[0],
        humidityPct = results[1],
        pressureHpa = if (deviceType == 64 && results.size > 2) round1(results[2] / 100.0) else null,
      )
    }
    return null
  }

  private fun canUseBluetooth(promise: Promise): Boolean {
    // Checked in order: adapter, enabled state, connect permission, then scan permission; the
    // first failure rejects and stops.
    val currentAdapter = adapter
    if (currentAdapter == null) {
      promise.reject("bluetooth_unavailable", "Bluetooth is unavailable on this Android device")
      return false
    }
    if (!currentAdapter.isEnabled) {
      // Only the switched-off case also sends an event in addition to rejecting.
      sendEvent("sensorPushBluetoothOff", Arguments.createMap())
      promise.reject("bluetooth_off", "Bluetooth is off")
      return false
    }
    if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("permission_denied", "Bluetooth permission is required for SensorPush")
      return false
    }
    if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("permission_denied", "Bluetooth scan permission is required for SensorPush")
      return false
    }
    return true
  }

  @Suppress("DEPRECATION")
  private fun stopScanInternal() {
    // Removing the timeout comes first, so a manual stop never later fires the stopped event.
    mainHandler.removeCallbacks(scanTimeout)
    val callback = scanCallback
    if (callback != null) {
      adapter?.bluetoothLeScanner?.stopScan(callback)
    }
    scanCallback = null
  }

  /**
   * The queue and in-flight flag are reset so a new connection starts with an empty queue. A read
   * still pending is rejected.
   */
  @Synchronized
  private fun closeGatt() {
    gattOps.clear()
    opInFlight = false
    readPromise?.reject("disconnected", "SensorPush disconnected before the read finished")
    readPromise = null
    val oldGatt = gatt
    // Clearing the field first makes readCurrentEnvironment reject with not_connected from here
    // on.
    gatt = null
    oldGatt?.disconnect()
    oldGatt?.close()
  }

  private fun emitConnection(event: String, device: BluetoothDevice, message: String? = null) {
    val map = Arguments.createMap().apply {
      putString("address", device.address)
      putString("deviceId", device.address)
      putString("name", device.name ?: "SensorPush")
      putDouble("timestamp", System.currentTimeMillis().toDouble())
      message?.let { putString("message", it) }
    }
    sendEvent(event, map)
  }

  /**
   * Reports through the log and an event only; a pending read promise is not rejected here.
   */
  private fun emitError(code: String, message: String) {
    Log.w(TAG, "$code: $message")
    val map = Arguments.createMap().apply {
      putString("code", code)
      putString("message", message)
      putDouble("timestamp", System.currentTimeMillis().toDouble())
    }
    sendEvent("sensorPushError", map)
  }

  private fun sendEvent(eventName: String, payload: Any) {
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)
  }

  /**
   * Reads only the first four bytes; callers check the size first, since copyOfRange throws on a
   * shorter array.
   */
  private fun signedIntLe(bytes: ByteArray): Int =
    ByteBuffer.wrap(bytes.copyOfRange(0, 4)).order(ByteOrder.LITTLE_ENDIAN).int

  private fun unsignedIntLe(bytes: ByteArray): Long =
    signedIntLe(bytes).toLong() and 0xFFFF_FFFFL

  private fun signedShortLe(bytes: ByteArray, offset: Int): Short =
    ByteBuffer.wrap(bytes.copyOfRange(offset, offset + 2)).order(ByteOrder.LITTLE_ENDIAN).short

  /**
   * kotlin.math.round sends ties to the even neighbour, so 23.45 becomes 23.4.
   */
  private fun round1(value: Double): Double = kotlin.math.round(value * 10) / 10
  private fun round2(value: Double): Double = kotlin.math.round(value * 100) / 100
}
