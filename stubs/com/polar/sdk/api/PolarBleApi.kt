// Part of the Polar BLE SDK replacement (see PolarBleApiDefaultImpl): the calls PolarH10Module makes.
package com.polar.sdk.api

import com.polar.sdk.api.model.PolarDeviceInfo
import com.polar.sdk.api.model.PolarHrData
import io.reactivex.rxjava3.core.Flowable

interface PolarBleApi {
  enum class PolarBleSdkFeature {
    FEATURE_HR,
    FEATURE_BATTERY_INFO,
    FEATURE_DEVICE_INFO,
  }

  fun setAutomaticReconnection(enable: Boolean)

  fun setApiCallback(callback: PolarBleApiCallback)

  /** Devices whose name starts with [prefix], until the subscription is disposed. */
  fun searchForDevice(prefix: String): Flowable<PolarDeviceInfo>

  /** [identifier] is an address, or a device id seen by a search or among bonded devices. */
  fun connectToDevice(identifier: String)

  fun disconnectFromDevice(identifier: String)

  fun startHrStreaming(identifier: String): Flowable<PolarHrData>

  /** The level last read from the device; throws while none has been read. */
  fun getBatteryLevel(identifier: String): Int

  fun isFeatureReady(identifier: String, feature: PolarBleSdkFeature): Boolean

  fun shutDown()
}
