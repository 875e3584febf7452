/*
 * Reads the Camera2 characteristics of the back camera, or of the first camera if none faces back.
 * It turns the exposure-time and ISO ranges into lists of standard shutter denominators and ISO
 * steps for Flutter. query() fills in fixed ranges when a key is absent, filters the candidate
 * tables against the ranges, and picks the shutter closest to 1/800 s as the default.
 * toFlutterMap() flattens the result into string-keyed values.
 */
package com.qualatec.road_detection.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Camera2 能力探测产物，供 Flutter 侧使用。
 */
data class CameraExposureCapabilities(
    val shutterDenominators: List<Int>,
    val isoValues: List<Int>,
    val defaultShutterDenominator: Int,
    val maxAutoIso: Int,
    val hyperfocalMeters: Float?,
) {
    /**
     * hyperfocalMeters is passed through as the camera reports it, or null when the key is
     * missing.
     */
    fun toFlutterMap(): Map<String, Any?> = mapOf(
        "shutterDenominators" to shutterDenominators,
        "isoValues" to isoValues,
        "defaultShutterDenominator" to defaultShutterDenominator,
        "maxAutoIso" to maxAutoIso,
        "hyperfocalMeters" to hyperfocalMeters,
    )

    companion object {
        // These are denominators of 1/x s shutter speeds in ascending order, from 1/100 to 1/8000
        // s.
        private val SHUTTER_DENOMINATOR_CANDIDATES = intArrayOf(
            100, 125, 160, 200, 250, 320, 400, 500, 640, 800,
            1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6400, 8000,
        )
        private val ISO_CANDIDATES = intArrayOf(
            50, 64, 100, 125, 160, 200, 250, 320, 400, 500,
            640, 800, 1000, 1250, 1600, 2000, 2400, 3200, 4000, 5000,
            6400, 8000, 10200,
        )

        fun query(context: Context): CameraExposureCapabilities {
            // The id lookup throws when the device lists no camera at all.
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraId = findBackCameraId(cameraManager)
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val exposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            val isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            // When a range key is missing, the defaults are 1 ms to 1 s exposure and ISO 100 to
            // 6400.
            val minExposureNs = exposureRange?.lower ?: 1_000_000L
            val maxExposureNs = exposureRange?.upper ?: 1_000_000_000L
            val minIso = isoRange?.lower ?: 100
            val maxIso = isoRange?.upper ?: 6400
            val hyperfocalMeters = characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE)

            val shutterDenominators = buildShutterDenominators(minExposureNs, maxExposureNs)
            val isoValues = buildIsoValues(minIso, maxIso)
            return CameraExposureCapabilities(
                shutterDenominators = shutterDenominators,
                isoValues = isoValues,
                defaultShutterDenominator = resolveDefaultShutter(shutterDenominators),
                maxAutoIso = maxIso,
                hyperfocalMeters = hyperfocalMeters,
            )
        }

        private fun buildShutterDenominators(minExposureNs: Long, maxExposureNs: Long): List<Int> {
            // For example, 1/800 gives 1,000,000,000 / 800 = 1,250,000 ns, which is kept if it
            // lies inside the sensor range.
            val list = SHUTTER_DENOMINATOR_CANDIDATES.filter { denominator ->
                val exposureNs = 1_000_000_000L / denominator.toLong()
                exposureNs in minExposureNs..maxExposureNs
            }
            if (list.isNotEmpty()) return list
            // If no candidate fits, the endpoints are inverted instead. For a 20,000–50,000 ns
            // range this gives [20000, 50000]. Exposures of 1 s or longer divide to 0 and are
            // raised to 1.
            val fallbackMin = (1_000_000_000L / minExposureNs).toInt().coerceAtLeast(1)
            val fallbackMax = (1_000_000_000L / maxExposureNs).toInt().coerceAtLeast(1)
            return listOf(fallbackMax, fallbackMin).distinct().sorted()
        }

        private fun buildIsoValues(minIso: Int, maxIso: Int): List<Int> {
            val list = ISO_CANDIDATES.filter { it in minIso..maxIso }
            // If no ISO step lies in range, the endpoints are used, so 12000–20000 gives [12000,
            // 20000].
            return list.ifEmpty { listOf(minIso, maxIso).distinct().sorted() }
        }

        private fun findBackCameraId(cameraManager: CameraManager): String {
            // Characteristics are fetched camera by camera, and the first back-facing one wins.
            return cameraManager.cameraIdList.firstOrNull { cameraId ->
                cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: cameraManager.cameraIdList.first()
        }

        private fun resolveDefaultShutter(shutterDenominators: List<Int>): Int {
            // Both builders return at least one value, so this 800 only acts as a guard.
            if (shutterDenominators.isEmpty()) return 800
            return if (shutterDenominators.contains(800)) {
                800
            } else {
                // minBy keeps the first of equal distances. [100, 125, 640] gives 640 (distance
                // 160), and [700, 900] gives 700.
                shutterDenominators.minBy { kotlin.math.abs(it - 800) }
            }
        }
    }
}
