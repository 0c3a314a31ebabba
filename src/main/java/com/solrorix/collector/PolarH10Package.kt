/*
 * Gives React Native one PolarH10Module built over the passed context, which the host hands out by
 * name.
 */
package com.solrorix.collector

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class PolarH10Package : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PolarH10Module(reactContext))
}
