/*
 * Gives React Native one CedarDeviceCommandModule built over the context it passes in, which the
 * host then hands out by the module's name.
 */
package com.solrorix.collector

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class CedarDeviceCommandPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(CedarDeviceCommandModule(reactContext))
}
