// Part of the Polar BLE SDK replacement (see PolarBleApiDefaultImpl): heart-rate samples, each a
// rate in bpm and the RR intervals in ms.
package com.polar.sdk.api.model

data class PolarHrData(val samples: List<PolarHrSample>) {
  data class PolarHrSample(val hr: Int, val rrsMs: List<Int>)
}
