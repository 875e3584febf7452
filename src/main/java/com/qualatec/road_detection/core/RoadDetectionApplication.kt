/*
 * Application entry point whose onCreate first sets OpenMP environment variables for the process,
 * logs a startup line, then installs the crash log handler followed by the integrity guard.
 */
package com.qualatec.road_detection.core

import android.app.Application
import android.system.Os
import android.util.Log
import com.qualatec.road_detection.BuildConfig

class RoadDetectionApplication : Application() {
  private companion object {
    const val TAG = "RoadApp"
  }

  override fun onCreate() {
    super.onCreate()
    // Runs first because an OpenMP runtime reads these variables when it initializes, so later
    // native library loads in this process see them.
    installOpenMpStabilityEnv()
    Log.i(TAG, "Application onCreate | pid=${android.os.Process.myPid()} | version=${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE}) | debug=${BuildConfig.DEBUG} | env=${BuildConfig.API_ENV}")
    // Install crash handling & integrity guard.
    CrashLogHandler.install(this)
    ReleaseIntegrityGuard.install(this)
  }

  private fun installOpenMpStabilityEnv() {
    // If setenv throws, the error is logged and startup continues without these settings.
    runCatching {
      // Disable OpenMP thread affinity and thread binding for this process.
      Os.setenv("KMP_AFFINITY", "disabled", true)
      Os.setenv("OMP_PROC_BIND", "FALSE", true)
      Log.i(TAG, "OpenMP stability env applied | KMP_AFFINITY=disabled | OMP_PROC_BIND=FALSE")
    }.onFailure { error ->
      Log.e(TAG, "OpenMP stability env failed: ${error.javaClass.simpleName}: ${error.message}")
    }
  }
}
