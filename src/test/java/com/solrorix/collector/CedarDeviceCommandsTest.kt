/*
 * Tests the device-command module under Robolectric by starting commands through it as JavaScript
 * would, then playing Android's part. runStartedService builds the service from the intent the
 * module queued and calls onStartCommand itself. Shadows of the camera manager, vibrator, tone
 * generator and main looper record what came out. The torch is switched by posted work, so a test
 * must idle the main looper before reading it and idle further to see it switched off on a timer.
 * addCamera must register camera "0" before a command needs the torch, since torchOn reads that
 * id.
 */
package com.solrorix.collector

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ToneGenerator
import android.os.Looper
import android.os.VibratorManager
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CedarDeviceCommandsTest {
  private val js = JsSide()
  /**
   * The host that JsSide starts hands the module out under this name.
   */
  private val commands = js.module<CedarDeviceCommandModule>("CedarDeviceCommands")
  private val cameraManager = js.app.getSystemService(CameraManager::class.java)!!
  /**
   * The shadow keeps the last vibration pattern, which stays null if nothing vibrated.
   */
  private val vibrator = shadowOf(js.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

  /**
   * Registers camera "0" with or without a flash unit; torchOn and the module both see it through
   * the shared CameraManager.
   */
  private fun addCamera(flash: Boolean) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
    shadowOf(cameraManager).addCamera("0", characteristics)
  }

  private fun torchOn() = shadowOf(cameraManager).getTorchMode("0")

  /**
   * Durations of every tone played so far in the test, in order of play.
   */
  private fun tonesMs() = ShadowToneGenerator.getPlayedTones().map { it.duration().toMillis() }

  /**
   * Runs main-looper tasks due within the given time; idleFor(0) runs only what is already due.
   */
  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Plays Android's part: creates the service and hands it the intent the module started. */
  private fun runStartedService(): Pair<CedarDeviceCommandService, Int> {
    // Takes the oldest queued start intent off Robolectric's list, so a later call sees the next
    // one.
    val intent = shadowOf(js.app).nextStartedService
    val service = Robolectric.buildService(CedarDeviceCommandService::class.java, intent).create().get()
    return service to service.onStartCommand(intent, 0, 1)
  }

  /**
   * Expects the module's stop to have queued an ACTION_STOP intent, and delivers it with start id
   * 2.
   */
  private fun stopWithNextIntent(service: Service) {
    val intent: Intent = shadowOf(js.app).nextStartedService
    assertEquals(CedarDeviceCommandService.ACTION_STOP, intent.action)
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 2))
  }

  @Test
  fun capabilitiesListTheFiveOutputs() {
    // The map must hold exactly these five keys, each true.
    val capabilities = js.call(commands::getCapabilities).value as WritableMap
    assertEquals(
      listOf("torch", "vibration", "audibleBuzz", "screenPulse", "foregroundService").associateWith { true },
      capabilities.toHashMap(),
    )
  }

  @Test
  fun findMyDogRunsInTheForegroundWithVibrationToneAndTorch() {
    addCamera(flash = true)
    // startCommand resolves true as soon as the start intent is queued, before any service runs.
    assertEquals(true, js.call { commands.startCommand("c1", "find_my_dog", it) }.value)
    // Peeks rather than takes, so runStartedService can still consume this intent.
    val intent = shadowOf(js.app).peekNextStartedService()
    assertEquals(CedarDeviceCommandService.ACTION_START, intent.action)
    assertEquals("c1", intent.getStringExtra(CedarDeviceCommandService.EXTRA_COMMAND_ID))
    assertEquals("find_my_dog", intent.getStringExtra(CedarDeviceCommandService.EXTRA_COMMAND_TYPE))

    val (service, mode) = runStartedService()
    assertEquals(Service.START_NOT_STICKY, mode)
    assertEquals("Running device action", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
    // Android's pattern format: wait 0 ms, vibrate 250, pause 120, vibrate 250, pause 120, vibrate
    // 500.
    assertArrayEquals(longArrayOf(0, 250, 120, 250, 120, 500), vibrator.pattern)
    assertEquals(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ShadowToneGenerator.getPlayedTones().single().type())
    assertEquals(listOf(1800L), tonesMs())
    // The torch only turns on once the posted task runs.
    idleFor(0)
    assertTrue(torchOn())
    // Within 3 s the torch is switched off again by a timed task.
    idleFor(3_000)
    assertFalse(torchOn())
  }

  @Test
  fun stopCommandEndsTheServiceWithTorchOff() {
    addCamera(flash = true)
    js.call { commands.startCommand("c1", "flash_torch", it) }
    val (service, _) = runStartedService()
    idleFor(0)
    assertTrue(torchOn())

    // stopCommand resolves true and queues the stop intent that stopWithNextIntent delivers.
    assertEquals(true, js.call { commands.stopCommand("c1", it) }.value)
    stopWithNextIntent(service)
    assertTrue(shadowOf(service).isForegroundStopped)
    assertTrue(shadowOf(service).isStoppedBySelf)
    // The torch is off right after stop, and the still-pending timer must not turn it back on.
    assertFalse(torchOn())
    idleFor(3_000)
    assertFalse(torchOn())
  }

  @Test
  fun lostModeIsStickyAndRepeatsUntilLostModeStop() {
    addCamera(flash = true)
    js.call { commands.startCommand("c2", "lost_mode_start", it) }
    val (service, mode) = runStartedService()
    // Lost mode asks to be restarted, unlike the one-shot commands that return START_NOT_STICKY.
    assertEquals(Service.START_STICKY, mode)
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Lost Mode is active", shadowOf(notification).contentText)
    // The ongoing flag keeps the lost-mode notification from being swiped away.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

    idleFor(0)
    assertTrue(torchOn())
    // In the first 2.5 s the tone repeats: two 500 ms tones.
    idleFor(2_500)
    assertEquals(listOf(500L, 500L), tonesMs())

    js.call { commands.startCommand("c2", "lost_mode_stop", it) }
    stopWithNextIntent(service)
    // After the stop, ten more seconds of idling must add no tone, so the repeat is cancelled.
    idleFor(10_000)
    assertEquals(listOf(500L, 500L), tonesMs())
    assertFalse(torchOn())
  }

  @Test
  fun unknownTypeAndMissingFlashPlayNothingAndFailNothing() {
    // An unknown type still runs in the foreground with the generic text, but neither vibrates nor
    // sounds.
    addCamera(flash = false)
    js.call { commands.startCommand("c3", "wave", it) }
    val (service, mode) = runStartedService()
    assertEquals(Service.START_NOT_STICKY, mode)
    assertEquals("Running device action", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
    assertNull(vibrator.pattern)
    assertEquals(emptyList<Long>(), tonesMs())

    js.call { commands.startCommand("c4", "flash_torch", it) }
    // The second command reaches the same service instance, with start id 2.
    service.onStartCommand(shadowOf(js.app).nextStartedService, 0, 2)
    idleFor(0)
    // The camera without a flash is never switched, so Robolectric has no torch mode for it.
    assertFalse(runCatching { torchOn() }.getOrDefault(false))
    // Runs any timed torch switch-off; the test only needs this to finish without an exception for
    // a camera without a flash.
    idleFor(3_000)
  }
}
