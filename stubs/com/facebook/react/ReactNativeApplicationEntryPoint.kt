// Stand-in for React Native's application entry point. The real one loads the native libraries;
// here there are none, so loading only marks React Native as ready for a ReactHost to start.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var isLoaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}
