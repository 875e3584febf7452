/*
 * Writes a plain-text crash report for an uncaught exception into a logs folder under the app's
 * external files directory, then passes the exception on to the default handler that was set
 * before. install captures that earlier handler and registers a closure holding the application
 * context. On a crash, writeCrashLog gathers the stack trace, the API environment stored in
 * Flutter shared preferences, the device model, the Android version and the app version into one
 * file. Exceptions thrown while writing are swallowed so the chained handler still runs.
 */
package com.qualatec.road_detection.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.qualatec.road_detection.device.DeviceModelResolver
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Native crash handler.
 *
 * Installs a global UncaughtExceptionHandler that persists the
 * stack trace together with device/app/runtime context to the
 * `logs/` directory under the app's external files dir.
 *
 * The handler chains to the previous handler afterwards.
 */
object CrashLogHandler {
    /**
     * Flutter's shared_preferences plugin stores its values in this file with keys prefixed
     * "flutter.", which is why the key carries that prefix.
     */
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    private const val FLUTTER_ENV_KEY = "flutter.api_environment"
    private const val PROD_BASE_URL = "https://platform.example"
    private const val DEV_BASE_URL = "http://203.0.113.10:8002"

    /**
     * The default handler captured at install, invoked after the log is written.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Install the handler once; later calls are ignored.
     */
    fun install(context: Context) {
        // Once a previous handler has been captured, later calls return here instead of wrapping
        // the handler around itself.
        if (defaultHandler != null) return
        // The closure keeps the application context rather than the caller's, so no Activity is
        // held for the process lifetime.
        val appContext = context.applicationContext
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Runs on the crashing thread, before the previous handler typically terminates
                // the process.
                writeCrashLog(appContext, thread, throwable)
            } catch (_: Exception) {
                // Never throw inside the crash handler.
            }
            // Chain to the previous handler.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun writeCrashLog(
        context: Context,
        thread: Thread,
        throwable: Throwable,
    ) {
        // Without external storage, no file is written and the method returns silently.
        val logsDir = resolveLogsDir(context) ?: return
        if (!logsDir.exists()) logsDir.mkdirs()

        // The file name has one-second resolution, so two crashes in the same second share a name
        // and the later writeText replaces the earlier file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(logsDir, "native_crash_$stamp.log")

        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val stackTrace = sw.toString()

        val env = resolveApiEnv(context)
        // Only "prod" selects the production base; the other accepted value, "dev", selects the
        // development base.
        val apiBase = if (env == "prod") PROD_BASE_URL else DEV_BASE_URL
        val content = buildString {
            append("time: ")
            append(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date()))
            // Source and build mode are fixed text, not detected at runtime.
            append("\nsource: native\nbuildMode: release\n")
            append("env: ")
            append(env)
            append('\n')
            append("api: ")
            append(apiBase)
            append('\n')
            append("thread: ")
            append(thread.name)
            append('\n')
            append("device: ")
            append(DeviceModelResolver.resolveBrandModel())
            append('\n')
            append("android: ")
            append(Build.VERSION.RELEASE)
            append(" (SDK ")
            append(Build.VERSION.SDK_INT)
            append(")")
            append('\n')
            append("appVersion: ")
            append(resolveAppVersion(context))
            append('\n')
            append("error: ")
            append(throwable.javaClass.name)
            append(": ")
            // A null message is appended as the text "null".
            append(throwable.message)
            append("\nstackTrace:\n")
            append(stackTrace)
        }

        file.writeText(content, Charsets.UTF_8)
    }

    private fun resolveApiEnv(context: Context): String {
        // Falls back to "prod" when no valid environment is stored.
        val default = "prod".ifBlank { "dev" }
        return try {
            val prefs = context.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getString(FLUTTER_ENV_KEY, null)?.trim()
            // Matching happens after trimming: " dev " gives "dev", while "staging" or a missing
            // key falls back to the default.
            when (stored) {
                "prod", "dev" -> stored
                else -> default
            }
        } catch (_: Exception) {
            default
        }
    }

    private fun resolveAppVersion(context: Context): String {
        return try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            val versionName = info.versionName ?: "unknown"
            // longVersionCode exists from API 28; older releases use the int versionCode widened
            // to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            "$versionName ($versionCode)"
        } catch (_: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }

    private fun resolveLogsDir(context: Context): File? {
        // getExternalFilesDir returns null when shared storage is unavailable, which skips the
        // log.
        val base = context.getExternalFilesDir(null) ?: return null
        return File(base, "logs")
    }
}
