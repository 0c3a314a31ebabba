// Stand-in for React Native's WritableMap: holds what is put in and gives it back as a HashMap.
package com.facebook.react.bridge

interface WritableMap {
  fun putString(key: String, value: String?)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putBoolean(key: String, value: Boolean)

  fun putArray(key: String, value: WritableArray?)

  /** Nested arrays come back as ArrayLists. */
  fun toHashMap(): HashMap<String, Any?>
}
