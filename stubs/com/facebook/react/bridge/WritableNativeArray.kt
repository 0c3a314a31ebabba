// Stand-in for React Native's WritableNativeArray, kept in a plain list instead of native memory.
package com.facebook.react.bridge

open class WritableNativeArray : WritableArray {
  private val values = arrayListOf<Any?>()

  override fun pushInt(value: Int) {
    values += value
  }

  override fun toArrayList(): ArrayList<Any?> = ArrayList(values)

  override fun toString(): String = values.toString()
}
