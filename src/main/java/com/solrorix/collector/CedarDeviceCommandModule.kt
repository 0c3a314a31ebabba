/*
 * Turns JavaScript calls into Intents for the device command service, each carrying a command id
 * and type, and resolves the promise with true as soon as the Intent is sent, not when the output
 * ends. Starts use startForegroundService and stops use plain startService, so only starts oblige
 * the service to call startForeground. Any thrown exception rejects the promise with a fixed error
 * code instead.
 */
package com.solrorix.collector

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class CedarDeviceCommandModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName(): String = "CedarDeviceCommands"

  @ReactMethod
  fun startCommand(commandId: String, type: String, promise: Promise) {
    try {
      // A stop that arrives through startCommand is sent as a stop Intent, so it skips the
      // foreground start that the service would never follow with startForeground.
      if (type == "lost_mode_stop") {
        val stopIntent = Intent(context, CedarDeviceCommandService::class.java).apply {
          action = CedarDeviceCommandService.ACTION_STOP
          putExtra(CedarDeviceCommandService.EXTRA_COMMAND_ID, commandId)
          putExtra(CedarDeviceCommandService.EXTRA_COMMAND_TYPE, type)
        }
        context.startService(stopIntent)
        promise.resolve(true)
        return
      }

      val startIntent = Intent(context, CedarDeviceCommandService::class.java).apply {
        action = CedarDeviceCommandService.ACTION_START
        putExtra(CedarDeviceCommandService.EXTRA_COMMAND_ID, commandId)
        putExtra(CedarDeviceCommandService.EXTRA_COMMAND_TYPE, type)
      }
      context.startForegroundService(startIntent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("command_start_failed", error.message, error)
    }
  }

  @ReactMethod
  fun stopCommand(commandId: String, promise: Promise) {
    try {
      val intent = Intent(context, CedarDeviceCommandService::class.java).apply {
        action = CedarDeviceCommandService.ACTION_STOP
        putExtra(CedarDeviceCommandService.EXTRA_COMMAND_ID, commandId)
      }
      context.startService(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("command_stop_failed", error.message, error)
    }
  }

  @ReactMethod
  fun getCapabilities(promise: Promise) {
    // These are fixed flags, each true, reported without asking the service or the hardware.
    val caps = WritableNativeMap().apply {
      putBoolean("torch", true)
      putBoolean("vibration", true)
      putBoolean("audibleBuzz", true)
      putBoolean("screenPulse", true)
      putBoolean("foregroundService", true)
    }
    promise.resolve(caps)
  }
}
