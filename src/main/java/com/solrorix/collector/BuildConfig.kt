/*
 * Holds the React Native release level as a constant available at compile time.
 */
package com.solrorix.collector

/**
 * Build values that Gradle would generate. Maven has no such step, so they are written here.
 */
object BuildConfig {
  const val REACT_NATIVE_RELEASE_LEVEL = "stable"
}
