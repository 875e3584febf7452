/*
 * Samples process and device resource figures and returns them as a map of named Doubles: PSS
 * memory, used Java heap, total and available device RAM, process CPU share and device
 * temperature. CPU usage comes from the difference between two successive calls. The object
 * therefore keeps the previous CPU time and wall time in shared fields, the first call reports 0,
 * and results depend on the gap between calls. Temperature comes from a chain of readers over
 * sysfs thermal zones and the sticky battery broadcast, each returning null when it finds nothing
 * usable.
 */
package com.qualatec.road_detection.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Debug
import android.os.SystemClock
import java.io.File
import kotlin.math.max

object AppPerformanceSampler {
  /**
   * Process CPU time in ms at the previous sample, paired with lastWallMs.
   */
  private var lastCpuTimeMs: Long = 0L
  /**
   * elapsedRealtime at the previous sample; 0 means no sample yet, which makes sample report 0%
   * CPU.
   */
  private var lastWallMs: Long = 0L

  /**
   * Returns the first zone whose lowercased type contains the keyword and whose reading parses
   * into 0..120 °C; unreadable or out-of-range zones are skipped, and zones are visited in
   * listFiles order, which is unsorted.
   */
  private fun readThermalZoneTempCelsius(typeKeyword: String): Double? {
    val root = File("/sys/class/thermal")
    val zones = root.listFiles() ?: return null
    for (zone in zones) {
      val typeFile = File(zone, "type")
      val tempFile = File(zone, "temp")
      if (!typeFile.canRead() || !tempFile.canRead()) continue

      val type = runCatching { typeFile.readText().trim().lowercase() }.getOrNull() ?: continue
      if (!type.contains(typeKeyword)) continue

      val temp = parseThermalTempCelsius(tempFile) ?: continue
      // Drops implausible readings, e.g. a raw 150000 parses to 150.0 and the scan moves on.
      if (temp in 0.0..120.0) {
        return temp
      }
    }
    return null
  }

  /**
   * Same scan without the type filter, keeping the highest in-range reading, or null if none
   * qualifies.
   */
  private fun readMaxThermalZoneTempCelsius(): Double? {
    val root = File("/sys/class/thermal")
    val zones = root.listFiles() ?: return null
    var maxTemp: Double? = null
    for (zone in zones) {
      val tempFile = File(zone, "temp")
      if (!tempFile.canRead()) continue
      val temp = parseThermalTempCelsius(tempFile) ?: continue
      if (temp in 0.0..120.0) {
        // The first accepted reading seeds maxTemp, so a single zone at 38.0 returns 38.0.
        maxTemp = max(maxTemp ?: temp, temp)
      }
    }
    return maxTemp
  }

  /**
   * Zone files hold millidegrees, so "41500" becomes 41.5; unreadable or non-numeric content gives
   * null.
   */
  private fun parseThermalTempCelsius(tempFile: File): Double? {
    val raw = runCatching { tempFile.readText().trim().toLongOrNull() }.getOrNull() ?: return null
    val tempC = raw.toDouble() / 1000.0
    return tempC
  }

  private fun readBatteryTemperatureCelsius(context: Context): Double? {
    // With a null receiver this only returns the current sticky battery intent and subscribes to
    // nothing, so there is nothing to unregister.
    val intent = context.registerReceiver(
      null,
      IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    ) ?: return null
    // EXTRA_TEMPERATURE is in tenths of a degree: 312 becomes 31.2, while a missing extra or a
    // non-positive value gives null.
    val tenthCelsius = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
    if (tenthCelsius == Int.MIN_VALUE || tenthCelsius <= 0) return null
    return tenthCelsius / 10.0
  }

  fun readDeviceTemperatureCelsius(context: Context): Double? {
    // Prefer skin/shell thermal zones, then fall back to the battery and
    // finally to the hottest readable thermal zone.
    return readThermalZoneTempCelsius("skin")
      ?: readThermalZoneTempCelsius("shell")
      ?: readBatteryTemperatureCelsius(context)
      ?: readMaxThermalZoneTempCelsius()
  }

  fun sample(context: Context): Map<String, Double> {
    val memoryInfo = Debug.MemoryInfo()
    Debug.getMemoryInfo(memoryInfo)
    // totalPss is reported in KB, so dividing by 1024 gives MB.
    val totalPssMb = memoryInfo.totalPss / 1024.0

    val runtime = Runtime.getRuntime()
    // Used heap is the heap currently allocated minus its free part, in MiB.
    val heapUsedMb = (runtime.totalMemory() - runtime.freeMemory()).toDouble() / (1024.0 * 1024.0)

    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val systemMemory = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(systemMemory)
    val deviceTotalMb = systemMemory.totalMem.toDouble() / (1024.0 * 1024.0)
    val deviceAvailableMb = systemMemory.availMem.toDouble() / (1024.0 * 1024.0)

    val wallNow = SystemClock.elapsedRealtime()
    val cpuNow = android.os.Process.getElapsedCpuTime()
    // Raw share is CPU ms per wall ms, e.g. 150 ms of CPU over 1000 ms of wall time gives 15.0.
    val processCpuRaw = if (lastWallMs > 0L) {
      val wallDelta = wallNow - lastWallMs
      val cpuDelta = cpuNow - lastCpuTimeMs
      if (wallDelta > 0L) (cpuDelta * 100.0 / wallDelta.toDouble()) else 0.0
    } else {
      0.0
    }
    lastCpuTimeMs = cpuNow
    lastWallMs = wallNow

    // Process CPU % should represent this app's own usage, not whole-device load.
    // On multi-core devices, cpuDelta/wallDelta can exceed 100%, so normalize by core count.
    val corePieces = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    // Continuing the example, 15.0 on 8 cores gives 1.875; the result is then clamped to 0..100.
    val processCpu = (processCpuRaw / corePieces.toDouble()).let {
      if (it < 0.0) 0.0 else if (it > 100.0) 100.0 else it
    }

    // -1.0 marks that no source gave a temperature, since the map holds non-null Doubles.
    val deviceTemperature = readDeviceTemperatureCelsius(context) ?: -1.0

    return mapOf(
      "memoryPssMb" to totalPssMb,
      "memoryHeapMb" to heapUsedMb,
      "deviceTotalMemoryMb" to deviceTotalMb,
      "deviceAvailableMemoryMb" to deviceAvailableMb,
      "cpuUsagePercent" to processCpu,
      "deviceTemperatureCelsius" to deviceTemperature
    )
  }
}
