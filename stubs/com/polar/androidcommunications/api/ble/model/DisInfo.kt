// Stand-in for the Polar BLE SDK's DisInfo (a Device Information Service value). The replacement
// in com.polar.sdk.api reads no such values, as no caller uses them.
package com.polar.androidcommunications.api.ble.model

class DisInfo
