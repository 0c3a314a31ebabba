// Stand-in for React Native's ReactApplication: its runtime (JavaScript engine, JNI libraries)
// can't load on a JVM. Only what this app calls is here.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
