// Stand-in for the Polar BLE SDK's PolarHealthThermometerData. The replacement in
// com.polar.sdk.api reads no thermometer values, as no caller uses them.
package com.polar.sdk.api.model

class PolarHealthThermometerData
