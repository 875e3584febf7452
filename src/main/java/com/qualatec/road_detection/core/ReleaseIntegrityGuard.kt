/*
 * Ends the process when it runs as debuggable, has a debugger or tracer attached, or looks like an
 * emulator. install runs one full check immediately. If that passes, a self-rescheduling Runnable
 * on the main looper repeats the debuggable and debugger checks every 4 s for as long as they
 * pass; the emulator test runs only once. On failure, abort shows a toast and schedules the kill
 * 1.5 s later on the same handler.
 */
package com.qualatec.road_detection.core

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * Release integrity guard.
 *
 * On install validates that the current process is safe:
 *   - not running as DEBUGGABLE
 *   - no active debugger attached
 *   - not running on a known emulator
 * Afterwards the debuggable flag and debugger checks are repeated periodically.
 *
 * If any of the above fails, the app surfaces a toast and exits.
 */
object ReleaseIntegrityGuard {
    /** Interval between re-validation passes. */
    private const val RECHECK_INTERVAL_MS = 4_000L

    /** Grace window so Toast can render before the process exits. */
    private const val ABORT_DELAY_MS = 1_500L

    /**
     * Bound to the main looper, so the periodic checks and the delayed kill run on the UI thread
     * whatever thread install is called from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Install the guard. Safe to call once from [android.app.Application.onCreate].
     * Performs an initial check synchronously, then schedules
     * periodic re-checks for the lifetime of the process.
     */
    fun install(app: Application) {
        // When the first check fails, no periodic check is scheduled; the pending kill from abort
        // ends the process.
        if (isUnsafe(app)) {
            abort(app)
            return
        }

        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (isDebuggerAttached() || isDebuggableFlag(app)) {
                    abort(app)
                } else {
                    // Reposting the same Runnable keeps the loop going; once a check fails, it
                    // stops rescheduling and only the kill is pending.
                    mainHandler.postDelayed(this, RECHECK_INTERVAL_MS)
                }
            }
        }, RECHECK_INTERVAL_MS)
    }

    private fun isUnsafe(app: Application): Boolean {
        return isDebuggableFlag(app) || isDebuggerAttached() || isEmulator()
    }

    // ------------- individual checks -------------

    private fun isDebuggableFlag(app: Application): Boolean {
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute for the installed package.
        val flags = app.applicationInfo.flags
        return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private fun isDebuggerAttached(): Boolean {
        // Cheap first pass.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true

        // A tracer attached to the process shows up as TracerPid in /proc/self/status.
        return tracerPid() > 0
    }

    private fun tracerPid(): Int {
        return try {
            // Reads lazily and stops at the first TracerPid line, where 0 means untraced; a
            // missing line, an unparsable value or a read error also gives 0.
            File("/proc/self/status").useLines { lines ->
                lines
                    .firstOrNull { it.startsWith("TracerPid:") }
                    ?.substringAfter(":")
                    ?.trim()
                    ?.toIntOrNull()
                    ?: 0
            }
        } catch (_: Exception) {
            0
        }
    }

    private fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT.lowercase(Locale.US)
        val model = Build.MODEL.lowercase(Locale.US)
        val manu = Build.MANUFACTURER.lowercase(Locale.US)
        val brand = Build.BRAND.lowercase(Locale.US)
        val device = Build.DEVICE.lowercase(Locale.US)
        val product = Build.PRODUCT.lowercase(Locale.US)
        val hw = Build.HARDWARE.lowercase(Locale.US)

        // Each matching group of signals adds one point and two points mark an emulator: goldfish
        // hardware alone scores 1 and passes, but together with a generic fingerprint it scores 2.
        var score = 0
        if (fp.startsWith("generic") || fp.contains("unknown")) score++
        if (model.contains("google_sdk") ||
            model.contains("emulator") ||
            model.contains("android sdk")
        ) {
            score++
        }
        if (manu.contains("genymotion")) score++
        if (brand.startsWith("generic") && device.startsWith("generic")) score++
        if (product.contains("sdk") ||
            product.contains("emulator") ||
            product.contains("genymotion") ||
            product == "google_sdk"
        ) {
            score++
        }
        if (hw.contains("goldfish") || hw.contains("ranchu") || hw.contains("vbox")) score++

        // virtual-device sockets
        if (File("/dev/socket/qemud").exists() || File("/dev/qemu_pipe").exists()) score++

        return score >= 2
    }

    // ------------- abort -------------

    private fun abort(app: Application) {
        try {
            // The try keeps a failing toast from skipping the kill scheduled below.
            Toast.makeText(app, "当前环境不安全", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // Ignore — toast failure must not prevent the abort.
        }
        mainHandler.postDelayed(ReleaseIntegrityTask(), ABORT_DELAY_MS)
    }

    @JvmStatic
    fun terminate() {
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
}
