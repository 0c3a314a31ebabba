// Stand-in for React Native's WritableArray: holds what is pushed and gives it back as a list.
package com.facebook.react.bridge

interface WritableArray {
  fun pushInt(value: Int)

  fun toArrayList(): ArrayList<Any?>
}
