// Stand-in for React Native's NativeModule: what the ReactHost stand-in calls on a module.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}
