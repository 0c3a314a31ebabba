/*
 * Runs alert outputs for commands delivered by Intent: vibration, an alarm tone and the camera
 * torch. onStartCommand either tears everything down for a stop, or enters the foreground with a
 * notification and dispatches on the command type. Timed sequences are Runnables posted to one
 * main-looper Handler, so stopOutputs cancels them all at once. The tone generator and torch
 * camera id are resolved once in onCreate. Lost mode alone repeats until stopped.
 */
package com.solrorix.collector

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import androidx.core.app.NotificationCompat

class CedarDeviceCommandService : Service() {
  companion object {
    const val ACTION_START = "com.solrorix.collector.device_action.START"
    const val ACTION_STOP = "com.solrorix.collector.device_action.STOP"
    const val EXTRA_COMMAND_ID = "commandId"
    const val EXTRA_COMMAND_TYPE = "commandType"
    private const val CHANNEL_ID = "cedar-device-actions"
    private const val NOTIFICATION_ID = 4104
  }

  private var tone: ToneGenerator? = null
  private var torchCameraId: String? = null
  /**
   * Set while the lost mode loop should keep running; stopOutputs clears it, and startLostMode
   * refuses a second loop while it is set.
   */
  private var lostModeActive = false
  private val handler = Handler(Looper.getMainLooper())

  override fun onCreate() {
    super.onCreate()
    ensureNotificationChannel()
    tone = ToneGenerator(AudioManager.STREAM_ALARM, 90)
    torchCameraId = findTorchCameraId()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // An Intent without an action does nothing; the service neither enters the foreground nor
    // stops itself.
    val action = intent?.action ?: return START_NOT_STICKY
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: "unknown"
    val commandType = intent.getStringExtra(EXTRA_COMMAND_TYPE).orEmpty()

    // A stop is recognized by either its action or its type, and it ends all outputs, removes the
    // notification and stops the service.
    if (action == ACTION_STOP || commandType == "lost_mode_stop") {
      stopOutputs()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }

    // Runs for every non-stop command, including types the when below does not match; those show
    // the notification but produce no output.
    startForeground(NOTIFICATION_ID, notification(commandType))

    when (commandType) {
      "lost_mode_start" -> startLostMode()
      "find_my_dog" -> findMyDog(commandId)
      "flash_torch" -> flashTorch(commandId)
      "vibrate" -> vibratePattern(repeating = false)
      "buzz" -> buzz(durationMs = 1200)
      "screen_pulse" -> screenPulse()
    }

    // Only lost mode asks the system to recreate the service after it is killed.
    return if (commandType == "lost_mode_start") START_STICKY else START_NOT_STICKY
  }

  override fun onDestroy() {
    stopOutputs()
    tone?.release()
    tone = null
    super.onDestroy()
  }

  private fun startLostMode() {
    // A second start while lost mode runs keeps the one loop.
    if (lostModeActive) return
    lostModeActive = true
    // Each tick vibrates, buzzes for 500 ms and lights the torch for 450 ms, then reposts itself,
    // so a cycle starts every 2.5 seconds until lostModeActive is cleared.
    val loop = object : Runnable {
      override fun run() {
        if (!lostModeActive) return
        vibratePattern(repeating = true)
        buzz(durationMs = 500)
        setTorch(true)
        handler.postDelayed({ setTorch(false) }, 450)
        handler.postDelayed(this, 2500)
      }
    }
    handler.post(loop)
  }

  private fun findMyDog(commandId: String) {
    vibratePattern(repeating = true)
    buzz(durationMs = 1800)
    flashTorch(commandId)
  }

  private fun flashTorch(commandId: String) {
    var flashes = 0
    val loop = object : Runnable {
      override fun run() {
        // Even counts light the torch and odd counts darken it, so ten ticks 280 ms apart give
        // five flashes over about 2.5 seconds.
        val on = flashes % 2 == 0
        setTorch(on)
        flashes += 1
        if (flashes < 10) {
          handler.postDelayed(this, 280)
        } else {
          setTorch(false)
        }
      }
    }
    handler.post(loop)
  }

  private fun screenPulse() {
    vibratePattern(repeating = false)
    buzz(durationMs = 350)
  }

  private fun vibratePattern(repeating: Boolean) {
    val manager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
    val vibrator = manager.defaultVibrator
    if (!vibrator.hasVibrator()) return
    // Timings alternate off and on, starting with off: 0 off, 250 on, 120 off, 250 on, 120 off,
    // 500 on, about 1.2 seconds in all. The -1 plays the waveform once.
    vibrator.vibrate(
      VibrationEffect.createWaveform(
        longArrayOf(0, 250, 120, 250, 120, 500),
        -1,
      ),
    )
  }

  private fun buzz(durationMs: Int) {
    tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, durationMs)
  }

  private fun setTorch(enabled: Boolean) {
    val id = torchCameraId ?: return
    try {
      val camera = getSystemService(Context.CAMERA_SERVICE) as CameraManager
      camera.setTorchMode(id, enabled)
    } catch (_: Exception) {
      // Torch control failures are ignored.
    }
  }

  private fun stopOutputs() {
    lostModeActive = false
    // Removes every pending Runnable on this handler, including flashTorch loops and delayed
    // torch-off posts, so nothing relights the torch after setTorch(false).
    handler.removeCallbacksAndMessages(null)
    setTorch(false)
  }

  private fun findTorchCameraId(): String? {
    return try {
      val camera = getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // The first camera that reports an available flash is used; any failure while listing
      // cameras leaves the torch unused.
      camera.cameraIdList.firstOrNull { id ->
        val characteristics = camera.getCameraCharacteristics(id)
        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
      }
    } catch (_: Exception) {
      null
    }
  }

  private fun ensureNotificationChannel() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Cedar device actions", NotificationManager.IMPORTANCE_HIGH),
    )
  }

  private fun notification(type: String): Notification {
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("Cedar Collector")
      .setContentText(
        if (type == "lost_mode_start") "Lost Mode is active" else "Running device action",
      )
      .setOngoing(type == "lost_mode_start")
      .build()
  }
}
