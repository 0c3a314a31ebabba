/*
 * Checks that onCreate writes the STABLE release level and that the started host hands out all
 * three modules by name.
 */
package com.solrorix.collector

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startSetsReleaseLevelAndHostHandsOutTheThreeModules() {
    val js = JsSide()
    // Set to CANARY first, so STABLE afterwards can only have come from onCreate.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.CANARY
    js.app.onCreate()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)

    assertTrue(js.host.getNativeModule("CedarDeviceCommands") is CedarDeviceCommandModule)
    assertTrue(js.host.getNativeModule("PolarH10Module") is PolarH10Module)
    assertTrue(js.host.getNativeModule("SensorPushModule") is SensorPushModule)
  }
}
