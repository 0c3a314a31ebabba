package com.solrorix.collector

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment

/**
 * Plays the app's JavaScript side: starts the host of MainApplication as Robolectric created it,
 * takes modules by name, and reads back the events the modules emitted and the promises' results.
 */
class JsSide {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val host = app.reactHost.apply { start() }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = host.getNativeModule(name) as T

  /** Each emitted event with its payload as a plain map, in order. */
  fun events(): List<Pair<String, Map<String, Any?>>> =
    host.currentReactContext!!.emittedEvents.toList().map { (name, data) -> name to (data as WritableMap).toHashMap() }

  fun events(name: String): List<Map<String, Any?>> = events().filter { it.first == name }.map { it.second }

  fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also(method)
}

class JsPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    settled = true
    this.code = code
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  override fun toString(): String = if (code != null) "rejected $code" else "resolved $value"
}
