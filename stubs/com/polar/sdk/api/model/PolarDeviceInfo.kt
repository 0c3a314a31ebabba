// Part of the Polar BLE SDK replacement (see PolarBleApiDefaultImpl): a device found or connected.
package com.polar.sdk.api.model

data class PolarDeviceInfo(
  val deviceId: String,
  val address: String,
  val rssi: Int,
  val name: String,
  val isConnectable: Boolean,
  val hasHeartRateService: Boolean,
)
