// Stand-in for React Native's ReactApplicationContext, an Android ContextWrapper. With no
// JavaScript engine behind it, each event emitted to JS is kept, in order, in emittedEvents.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Collections

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  val emittedEvents: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

  private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      emittedEvents += eventName to data
    }
  }

  /**
   * Only RCTDeviceEventEmitter passes this cast; React Native returns a proxy for any JS module.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)
}
