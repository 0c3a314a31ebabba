// Stand-in for React Native's ReactHost. It does React Native's part and no more: once started it
// holds one ReactApplicationContext over the application and the native modules of every package,
// hands a module out by its name, and invalidates them all on destroy. There is no JavaScript
// engine: events that the modules emit are kept on the context for whoever plays the JS side.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  private val modules = linkedMapOf<String, NativeModule>()

  /**
   * Builds the context and modules at once, unlike React Native, whose start is asynchronous and
   * returns a task.
   */
  fun start() {
    if (currentReactContext != null) return
    check(ReactNativeApplicationEntryPoint.isLoaded) { "loadReactNative was not called" }
    val reactContext = ReactApplicationContext(context.applicationContext)
    packages.flatMap { it.createNativeModules(reactContext) }.forEach { modules[it.getName()] = it }
    currentReactContext = reactContext
  }

  fun getNativeModule(name: String): NativeModule? = modules[name]

  fun destroy() {
    modules.values.forEach { it.invalidate() }
    modules.clear()
    currentReactContext = null
  }
}
