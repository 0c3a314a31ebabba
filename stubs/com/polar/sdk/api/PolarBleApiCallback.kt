// Part of the Polar BLE SDK replacement (see PolarBleApiDefaultImpl): what it reports, each call a
// no-op until overridden.
package com.polar.sdk.api

import com.polar.androidcommunications.api.ble.model.DisInfo
import com.polar.sdk.api.model.PolarDeviceInfo
import com.polar.sdk.api.model.PolarHealthThermometerData

abstract class PolarBleApiCallback {
  open fun deviceConnecting(polarDeviceInfo: PolarDeviceInfo) {}

  open fun deviceConnected(polarDeviceInfo: PolarDeviceInfo) {}

  open fun deviceDisconnected(polarDeviceInfo: PolarDeviceInfo) {}

  open fun bleSdkFeatureReady(identifier: String, feature: PolarBleApi.PolarBleSdkFeature) {}

  open fun bleSdkFeaturesReadiness(
    identifier: String,
    ready: List<PolarBleApi.PolarBleSdkFeature>,
    unavailable: List<PolarBleApi.PolarBleSdkFeature>,
  ) {}

  open fun batteryLevelReceived(identifier: String, level: Int) {}

  open fun disInformationReceived(identifier: String, disInfo: DisInfo) {}

  open fun htsNotificationReceived(identifier: String, data: PolarHealthThermometerData) {}
}
