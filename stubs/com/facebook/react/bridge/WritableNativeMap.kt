// Stand-in for React Native's WritableNativeMap, kept in a plain map instead of native memory.
package com.facebook.react.bridge

open class WritableNativeMap : WritableMap {
  private val values = linkedMapOf<String, Any?>()

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putInt(key: String, value: Int) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun putArray(key: String, value: WritableArray?) {
    values[key] = value
  }

  override fun toHashMap(): HashMap<String, Any?> =
    HashMap(values.mapValues { (_, value) -> if (value is WritableArray) value.toArrayList() else value })

  override fun toString(): String = values.toString()
}
