/*
 * Connects a Polar BLE SDK instance to React Native JavaScript. Promise-returning methods scan,
 * connect, disconnect, stream heart rate and read battery. SDK callbacks and Rx subscriptions send
 * their results to JavaScript as named events through sendEvent. The target is tracked in
 * connectedDeviceId and connectedAddress: connectToPolar and deviceConnected set them, and
 * deviceDisconnected clears them. Readiness callbacks fill readyFeaturesByDevice, which is checked
 * before heart-rate streaming or a battery read. The scan and heart-rate subscriptions are kept as
 * disposables, so each new start, stop or invalidate ends the previous one first.
 */
package com.solrorix.collector

import android.bluetooth.BluetoothManager
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.polar.androidcommunications.api.ble.model.DisInfo
import com.polar.sdk.api.PolarBleApi
import com.polar.sdk.api.PolarBleApiCallback
import com.polar.sdk.api.PolarBleApiDefaultImpl
import com.polar.sdk.api.model.PolarDeviceInfo
import com.polar.sdk.api.model.PolarHealthThermometerData
import com.polar.sdk.api.model.PolarHrData
import io.reactivex.rxjava3.disposables.Disposable

class PolarH10Module(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * The SDK is created once per module with only these three features enabled. Their readiness
     * callbacks are what fill readyFeaturesByDevice.
     */
    private val api: PolarBleApi = PolarBleApiDefaultImpl.defaultImplementation(
        context,
        setOf(
            PolarBleApi.PolarBleSdkFeature.FEATURE_HR,
            PolarBleApi.PolarBleSdkFeature.FEATURE_BATTERY_INFO,
            PolarBleApi.PolarBleSdkFeature.FEATURE_DEVICE_INFO,
        )
    )

    /**
     * This is non-null only while a scan started by scanForPolarDevices has not yet been disposed.
     */
    private var scanDisposable: Disposable? = null
    private var hrDisposable: Disposable? = null
    /**
     * connectToPolar sets this before any connection exists, so a non-null value means a target
     * was chosen, not that the link is up. Readers fall back from this id to connectedAddress.
     */
    private var connectedDeviceId: String? = null
    private var connectedAddress: String? = null
    /**
     * This holds the last level seen from the callback or a direct read. getPolarBatteryLevel
     * returns it when no read is possible, or -1 if it was never set.
     */
    private var lastBatteryLevel: Int? = null
    /**
     * Keys are whatever identifier the SDK passes to the readiness callbacks, which may be an id
     * or an address. For that reason isFeatureReady checks both connected keys.
     */
    private val readyFeaturesByDevice = mutableMapOf<String, MutableSet<PolarBleApi.PolarBleSdkFeature>>()

    init {
        // Reconnects by the SDK can make the connect and disconnect callbacks run again without
        // any JavaScript call.
        api.setAutomaticReconnection(true)

        api.setApiCallback(object : PolarBleApiCallback() {
            override fun deviceConnecting(polarDeviceInfo: PolarDeviceInfo) {
                Log.i(TAG, "Connecting to Polar device ${polarDeviceInfo.deviceId}")
                emitDevice("polarConnecting", polarDeviceInfo)
            }

            override fun deviceConnected(polarDeviceInfo: PolarDeviceInfo) {
                connectedDeviceId = polarDeviceInfo.deviceId
                connectedAddress = polarDeviceInfo.address
                Log.i(TAG, "Connected to Polar device ${polarDeviceInfo.deviceId}")
                emitDevice("polarConnected", polarDeviceInfo)
            }

            override fun deviceDisconnected(polarDeviceInfo: PolarDeviceInfo) {
                // The fields are cleared only when they match the disconnected device, so an event
                // for another device leaves the current target untouched.
                if (connectedDeviceId == polarDeviceInfo.deviceId) {
                    connectedDeviceId = null
                }
                if (connectedAddress == polarDeviceInfo.address) {
                    connectedAddress = null
                }
                // Readiness may have been stored under either key, so both are removed. After a
                // reconnect the cache must be filled again before it passes a check.
                readyFeaturesByDevice.remove(polarDeviceInfo.deviceId)
                readyFeaturesByDevice.remove(polarDeviceInfo.address)
                Log.i(TAG, "Disconnected from Polar device ${polarDeviceInfo.deviceId}")
                emitDevice("polarDisconnected", polarDeviceInfo)
            }

            override fun bleSdkFeatureReady(identifier: String, feature: PolarBleApi.PolarBleSdkFeature) {
                markFeatureReady(identifier, feature)
            }

            override fun bleSdkFeaturesReadiness(
                identifier: String,
                ready: List<PolarBleApi.PolarBleSdkFeature>,
                unavailable: List<PolarBleApi.PolarBleSdkFeature>
            ) {
                // Batch readiness goes through the same path as single readiness, so each ready
                // feature also emits its own polarFeatureReady event.
                ready.forEach { markFeatureReady(identifier, it) }
                if (unavailable.isNotEmpty()) {
                    Log.i(TAG, "Polar features unavailable for $identifier: ${unavailable.joinToString(",")}")
                }
            }

            override fun batteryLevelReceived(identifier: String, level: Int) {
                // The level is cached here so getPolarBatteryLevel can return it later when no
                // direct read is possible.
                lastBatteryLevel = level
                Log.i(TAG, "Polar battery level received for $identifier: $level")

                val map = Arguments.createMap().apply {
                    putString("deviceId", identifier)
                    putInt("batteryLevel", level)
                    putDouble("timestamp", System.currentTimeMillis().toDouble())
                }
                sendEvent("polarBatteryLevel", map)
            }

            override fun disInformationReceived(identifier: String, disInfo: DisInfo) {
                // Not used by this module.
            }

            override fun htsNotificationReceived(
                identifier: String,
                data: PolarHealthThermometerData
            ) {
                // Not used by this module.
            }
        })
    }

    override fun getName(): String = "PolarH10Module"

    @ReactMethod
    fun scanForPolarDevices(promise: Promise) {
        stopScanInternal()
        Log.i(TAG, "Starting Polar scan")
        // Paired devices are emitted before scanning so they appear even when not advertising. The
        // same device may then be reported again by the scan.
        emitBondedPolarDevices()

        // The promise resolves as soon as the subscription exists. Scan errors therefore arrive
        // later as polarError events, not as rejections.
        scanDisposable = api.searchForDevice("Polar")
            .subscribe(
                { deviceInfo ->
                    Log.i(TAG, "Discovered Polar candidate ${deviceInfo.deviceId} ${deviceInfo.name}")
                    emitDevice("polarDeviceDiscovered", deviceInfo)
                },
                { throwable ->
                    emitError("scan_failed", throwable.message ?: "Polar scan failed")
                }
            )

        promise.resolve(true)
    }

    @ReactMethod
    fun stopScanForPolarDevices(promise: Promise) {
        stopScanInternal()
        promise.resolve(true)
    }

    @ReactMethod
    fun connectToPolar(deviceId: String, fallbackAddress: String?, promise: Promise) {
        try {
            stopScanInternal()
            // A blank deviceId falls back to the address. For example, deviceId "" with
            // fallbackAddress "AA:BB" gives the target "AA:BB". If both are blank, the promise is
            // rejected.
            val targetId = if (deviceId.isNotBlank()) deviceId else fallbackAddress
            if (targetId.isNullOrBlank()) {
                promise.reject("connect_failed", "No Polar H10 identifier is available")
                return
            }

            // These are set before the SDK reports a connection, so later calls find a target at
            // once. deviceConnected overwrites both with the SDK's values.
            connectedDeviceId = targetId
            connectedAddress = fallbackAddress

            val connectingEvent = Arguments.createMap().apply {
                putString("deviceId", targetId)
                if (fallbackAddress != null) {
                    putString("address", fallbackAddress)
                }
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            // JavaScript gets polarConnecting here, and it may get it a second time from the
            // deviceConnecting callback.
            sendEvent("polarConnecting", connectingEvent)

            Log.i(TAG, "Requesting Polar connection to $targetId")
            api.connectToDevice(targetId)
            promise.resolve(true)
        } catch (e: Exception) {
            emitError("connect_failed", e.message ?: "Polar connection failed")
            promise.reject("connect_failed", e.message, e)
        }
    }

    @ReactMethod
    fun disconnectPolar(promise: Promise) {
        try {
            stopScanInternal()
            stopHeartRateStreamInternal()
            // This is used only for the log line, with "unknown" when neither field is set.
            val idToDisconnect = connectedDeviceId ?: connectedAddress ?: "unknown"
            Log.i(TAG, "Disconnecting Polar device $idToDisconnect")
            // Disconnect is requested only by id. The stored fields and readiness are cleared
            // later, in the deviceDisconnected callback.
            connectedDeviceId?.let { api.disconnectFromDevice(it) }
            promise.resolve(true)
        } catch (e: Exception) {
            emitError("disconnect_failed", e.message ?: "Polar disconnect failed")
            promise.reject("disconnect_failed", e.message, e)
        }
    }

    @ReactMethod
    fun startHeartRateStream(promise: Promise) {
        val deviceId = connectedDeviceId ?: connectedAddress
        if (deviceId == null) {
            promise.reject("not_connected", "No Polar H10 device is connected")
            return
        }
        // Without a ready heart-rate feature the stream is never started, and the promise is
        // rejected instead.
        if (!isFeatureReady(deviceId, PolarBleApi.PolarBleSdkFeature.FEATURE_HR)) {
            promise.reject("feature_not_ready", "Polar H10 heart-rate feature is not ready")
            return
        }

        // Any earlier stream is disposed first, so at most one heart-rate subscription is held.
        stopHeartRateStreamInternal()
        Log.i(TAG, "Starting Polar HR stream for $deviceId")

        hrDisposable = api.startHrStreaming(deviceId)
            .subscribe(
                { data: PolarHrData ->
                    data.samples.forEach { sample ->
                        val rrArray = Arguments.createArray()
                        // The RR list may be empty, which yields an empty rrIntervalsMs array.
                        sample.rrsMs.forEach { rrMs -> rrArray.pushInt(rrMs) }

                        // Each sample in a batch becomes its own polarHeartRate event. The
                        // timestamp is read on receipt, not from the sensor, so samples in one
                        // batch get nearly equal times.
                        val map = Arguments.createMap().apply {
                            putString("deviceId", deviceId)
                            putInt("bpm", sample.hr)
                            putArray("rrIntervalsMs", rrArray)
                            putDouble("timestamp", System.currentTimeMillis().toDouble())
                            putString("sensorSource", "polar_h10")
                        }
                        Log.d(TAG, "Polar HR sample bpm=${sample.hr} rrCount=${sample.rrsMs.size}")
                        sendEvent("polarHeartRate", map)
                    }
                },
                { throwable ->
                    emitError("hr_stream_failed", throwable.message ?: "Polar heart-rate stream failed")
                }
            )
        // The promise resolves once the subscription exists; later stream errors come only as
        // polarError events.
        promise.resolve(true)
    }

    @ReactMethod
    fun stopHeartRateStream(promise: Promise) {
        stopHeartRateStreamInternal()
        promise.resolve(true)
    }

    @ReactMethod
    fun getPolarBatteryLevel(promise: Promise) {
        try {
            val deviceId = connectedDeviceId ?: connectedAddress
            if (deviceId == null) {
                // With no target, the promise resolves with the cached level, or -1 if none was
                // ever received.
                promise.resolve(lastBatteryLevel ?: -1)
                return
            }

            if (!isFeatureReady(deviceId, PolarBleApi.PolarBleSdkFeature.FEATURE_BATTERY_INFO)) {
                promise.resolve(lastBatteryLevel ?: -1)
                return
            }

            // This is a direct read. Any exception it throws rejects with battery_failed and
            // leaves lastBatteryLevel unchanged.
            val level = api.getBatteryLevel(deviceId)
            lastBatteryLevel = level
            Log.i(TAG, "Read Polar battery level for $deviceId: $level")

            val map = Arguments.createMap().apply {
                putString("deviceId", deviceId)
                putInt("batteryLevel", level)
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            sendEvent("polarBatteryLevel", map)
            promise.resolve(level)
        } catch (e: Exception) {
            promise.reject("battery_failed", e.message, e)
        }
    }

    @ReactMethod
    fun startEcgResearchStream(promise: Promise) {
        // This always rejects, because no ECG feature is requested from the SDK.
        promise.reject(
            "research_mode_disabled",
            "Polar ECG research mode is not enabled in this build"
        )
    }

    @ReactMethod
    fun stopEcgResearchStream(promise: Promise) {
        // The promise resolves so that JavaScript stop calls succeed even though no ECG stream
        // exists.
        promise.resolve(true)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // No-op; events are sent through RCTDeviceEventEmitter.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // No-op; events are sent through RCTDeviceEventEmitter.
    }

    override fun invalidate() {
        super.invalidate()
        // Subscriptions are disposed before the SDK is shut down.
        stopScanInternal()
        stopHeartRateStreamInternal()
        api.shutDown()
    }

    private fun stopScanInternal() {
        // The log line appears only when a scan was actually running; disposing is safe to repeat.
        if (scanDisposable != null) {
            Log.i(TAG, "Stopping Polar scan")
        }
        scanDisposable?.dispose()
        scanDisposable = null
    }

    private fun stopHeartRateStreamInternal() {
        if (hrDisposable != null) {
            Log.i(TAG, "Stopping Polar HR stream")
        }
        hrDisposable?.dispose()
        hrDisposable = null
    }

    private fun emitBondedPolarDevices() {
        try {
            val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
            // With no manager or no adapter, the method returns without any event or error.
            val adapter = bluetoothManager?.adapter ?: return
            val bondedDevices = adapter.bondedDevices ?: return

            bondedDevices
                .filter { device ->
                    val name = device.name
                    // Devices without a name are skipped, and "Polar" is matched without regard to
                    // case.
                    name?.contains("Polar", ignoreCase = true) == true
                }
                .forEach { device ->
                    val name = device.name ?: "Polar device"
                    // Use the trailing serial-like token of the name as the id, else the address.
                    val fallbackDeviceId = name
                        .trim()
                        .split(Regex("\\s+"))
                        .lastOrNull()
                        ?.takeIf { it.matches(Regex("[A-Za-z0-9]{6,}")) }
                        ?: device.address

                    Log.i(TAG, "Discovered bonded Polar candidate $name")
                    // For the name "Polar H10 ABC12345", the last token "ABC12345" has eight
                    // alphanumerics and becomes deviceId. For "Polar H10", "H10" is under six
                    // characters, so the address is used. The rssi and flag values are fixed
                    // because no advertisement was read.
                    val map = Arguments.createMap().apply {
                        putString("deviceId", fallbackDeviceId)
                        putString("address", device.address)
                        putString("name", name)
                        putInt("rssi", 0)
                        putBoolean("isConnectable", true)
                        putBoolean("hasHeartRateService", true)
                        putBoolean("isBonded", true)
                        putDouble("timestamp", System.currentTimeMillis().toDouble())
                    }
                    sendEvent("polarDeviceDiscovered", map)
                }
        } catch (_: SecurityException) {
            // Android throws SecurityException when Bluetooth permission is missing. That case
            // gets its own error code.
            emitError("bonded_devices_permission_denied", "Bluetooth permission is required to read bonded Polar devices")
        } catch (e: Exception) {
            emitError("bonded_devices_failed", e.message ?: "Could not read bonded Polar devices")
        }
    }

    private fun markFeatureReady(identifier: String, feature: PolarBleApi.PolarBleSdkFeature) {
        // getOrPut creates the set on the first feature for an identifier, and repeated features
        // are ignored by the set.
        val features = readyFeaturesByDevice.getOrPut(identifier) { mutableSetOf() }
        features.add(feature)
        Log.i(TAG, "Polar feature ready for $identifier: $feature")

        val map = Arguments.createMap().apply {
            putString("deviceId", identifier)
            putString("feature", feature.name)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }
        sendEvent("polarFeatureReady", map)
    }

    private fun isFeatureReady(identifier: String, feature: PolarBleApi.PolarBleSdkFeature): Boolean {
        // The requested identifier is checked first, then the connected id, then the connected
        // address, and finally the SDK's own state.
        if (readyFeaturesByDevice[identifier]?.contains(feature) == true) {
            return true
        }

        val connectedId = connectedDeviceId
        val connectedAddr = connectedAddress

        if (connectedId != null && readyFeaturesByDevice[connectedId]?.contains(feature) == true) {
            return true
        }

        if (connectedAddr != null && readyFeaturesByDevice[connectedAddr]?.contains(feature) == true) {
            return true
        }

        // This reaches the SDK only when no cached key shows the feature. It covers readiness that
        // was recorded under an identifier not cached here.
        return api.isFeatureReady(identifier, feature)
    }

    private fun emitDevice(eventName: String, device: PolarDeviceInfo) {
        val map = Arguments.createMap().apply {
            putString("deviceId", device.deviceId)
            putString("address", device.address)
            putString("name", device.name)
            putInt("rssi", device.rssi)
            putBoolean("isConnectable", device.isConnectable)
            putBoolean("hasHeartRateService", device.hasHeartRateService)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }
        sendEvent(eventName, map)
    }

    /**
     * Failures are reported as polarError events because most callers have already resolved their
     * promise by the time a failure occurs.
     */
    private fun emitError(code: String, message: String) {
        Log.e(TAG, "$code: $message")
        val map = Arguments.createMap().apply {
            putString("code", code)
            putString("message", message)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }
        sendEvent("polarError", map)
    }

    /**
     * Every event goes through RCTDeviceEventEmitter, which is why addListener and removeListeners
     * do nothing.
     */
    private fun sendEvent(eventName: String, payload: Any) {
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, payload)
    }

    companion object {
        private const val TAG = "CedarPolarH10"
    }
}
