/*
 * Keeps one detector per process, shared by every caller, and warms it once. getOrLoad checks the
 * cached field without locking and then again under initLock, so concurrent first calls load only
 * one model; later calls return the cached instance and only log when the requested config's
 * signature differs. ensureWarmedUp posts to the main thread, takes the same initLock and runs one
 * detect on a new 64x64 bitmap. It marks the process as warmed only when that detect returns, and
 * then calls onDone in every case.
 */
package com.qualatec.road_detection.inference

import detection.DetectorConfig
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.veldatra.damagesdk.DamageDetector

/**
 * [DamageDetector]（YOLO 分割模型）进程级单例 + 暖机（warm up）。
 *
 * # 单例
 *
 * 模型只加载一份：首次 [getOrLoad] 按传入的 [DetectorConfig] 加载，之后直接返回
 * 已加载实例，并在与首次配置不一致时打印警告（不切换模型）。
 *
 * # 暖片（Warm-up）
 *
 * [ensureWarmedUp] 在主线程上对新建的 64x64 黑图（ARGB_8888）跑一次同步 detect，
 * 用完立即 recycle。暖片结果在当前进程内记入 [warmedUp]，只做一次。
 */
internal object YoloModelHolder {

    private const val TAG = "YoloModel"
    private const val WARMUP_BITMAP_SIZE = 64

    @Volatile
    private var detector: DamageDetector? = null

    // 已加载模型的配置签名，用于首调与复用调的配置不一致告警
    @Volatile
    private var loadedConfigSignature: String? = null

    // 进程级"是否已暖片"标记
    @Volatile
    private var warmedUp: Boolean = false

    /**
     * Load and warm-up share this lock, so a warm-up on the main thread waits for a load running
     * on another thread, and the reverse.
     */
    private val initLock = Any()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 返回已加载的 [DamageDetector]；首次调用按传入配置加载，后续复用缓存实例。
     *
     * - 首调：用 [context] + [cfg] 加载模型，设置默认阈值；成功即常驻。
     * - 复用调：直接返回缓存实例，忽略传入的 [cfg]；
     *   若新旧配置不一致打 log。
     *
     * @param context 任意 Context（内部转 applicationContext）
     * @param cfg 推理配置（仅首调生效）
     * @return 已加载的 detector，加载失败返回 null
     */
    fun getOrLoad(context: Context, cfg: DetectorConfig): DamageDetector? {
        // 1) 快路径：已加载直接返回
        detector?.let {
            // Fast path with no lock; once a model is loaded, cfg is only compared, never used.
            warnIfConfigDiffers(cfg)
            return it
        }
        // 2) 加锁防止并发重复初始化
        synchronized(initLock) {
            // Rechecks after taking the lock, because another thread may have finished loading
            // while this one waited.
            detector?.let {
                warnIfConfigDiffers(cfg)
                return it
            }
            val loaded = DamageDetector()
            // These defaults apply only until a caller overrides them, as YoloInferenceController
            // does right after getOrLoad.
            loaded.scoreThreshold = 0.2f
            loaded.iouThreshold = 0.7f
            loaded.maxDetections = 300
            // An exception is treated the same as load returning false: nothing is cached, so the
            // next call attempts a full load again.
            val ok = try {
                loaded.load(context.applicationContext, cfg)
            } catch (e: Throwable) {
                Log.e(TAG, "model load exception ${e.javaClass.name}: ${e.message}", e)
                false
            }
            if (ok) {
                detector = loaded
                loadedConfigSignature = signatureOf(cfg)
                Log.i(TAG, "model loaded & cached | param=models/damage_v5.ncnn.param" +
                        " bin=models/damage_v5.ncnn.bin" +
                        " | gpu=${cfg.useGpu} threads=4 input=1920 fp16=true")
            }
            // detector is still null on failure, so this returns null.
            return detector
        }
    }

    /**
     * 返回当前已加载实例（若尚未加载则 null）。不触发加载。
     */
    fun loaded(): DamageDetector? = detector

    /**
     * 配置签名：两次调用之间签名完全一致才视为同一模型配置。
     */
    private fun signatureOf(cfg: DetectorConfig): String =
        "models/damage_v5.ncnn.param|" +
        "models/damage_v5.ncnn.bin|" +
        "1920|${cfg.useGpu}|4|true|" +
        "preview=true:models/damage_v5_960.ncnn.param:960"

    private fun warnIfConfigDiffers(cfg: DetectorConfig) {
        val now = signatureOf(cfg)
        val cached = loadedConfigSignature
        // No warning is logged before the first successful load. The signature varies only with
        // cfg.useGpu, so a warning appears only when the GPU flag differs, such as a CPU request
        // after a GPU load.
        if (cached != null && cached != now) {
            // 不切换模型，仅提示调用方传入的新配置被忽略。
            Log.w(TAG, "model reused with different config | cached=$cached | requested=$now")
        }
    }

    // ============================================================================
    //  暖片（warm-up）
    // ============================================================================

    /**
     * 暖片：投递到主线程执行，完成后调用 [onDone]（若有）。
     *
     * 1. 用互斥锁 + [warmedUp] 去重：同一进程内只暖一次。
     * 2. 创建 64x64 黑图 → detect(target=0)。
     * 3. 在 finally 里 recycle。
     */
    fun ensureWarmedUp(onDone: (() -> Unit)? = null) {
        // onDone runs on the main thread after the attempt, whether warm-up ran, was skipped or
        // threw.
        mainHandler.post { runEnsureWarmedUp(onDone) }
    }

    @JvmStatic
    fun runEnsureWarmedUp(onDone: (() -> Any?)?) {
        doWarmUpLocked()
        onDone?.invoke()
    }

    /**
     * 持有 [initLock] 做暖片；已暖过或模型未加载时只打日志返回。
     */
    private fun doWarmUpLocked() {
        // Holding initLock here blocks the main thread while another thread is loading the model.
        synchronized(initLock) {
            if (warmedUp) {
                Log.i(TAG, "warmup skipped: already done in this process")
                return
            }
            val d = detector ?: run {
                // 模型没加载上，暖片无意义；只 log 不破坏主流程。
                Log.w(TAG, "warmup skipped: model not loaded yet")
                return
            }
            val t0 = SystemClock.elapsedRealtime()
            Log.i(TAG, "warmup start | thread=${Thread.currentThread().name}")
            try {
                val tmpBitmap = Bitmap.createBitmap(WARMUP_BITMAP_SIZE, WARMUP_BITMAP_SIZE, Bitmap.Config.ARGB_8888)
                try {
                    val results = d.detect(tmpBitmap, 0)
                    // Set only after detect returns, so a failed warm-up is retried on the next
                    // ensureWarmedUp call.
                    warmedUp = true
                    Log.i(TAG, "warmup done | boxes=${results.size}" +
                            " | cost=${SystemClock.elapsedRealtime() - t0}ms" +
                            " | thread=${Thread.currentThread().name}")
                } finally {
                    // Recycled in finally, so the bitmap is freed even when detect throws.
                    tmpBitmap.recycle()
                }
            } catch (e: Throwable) {
                // 暖片失败不中断流程。
                Log.e(TAG, "warmup exception ${e.javaClass.name}: ${e.message}", e)
            }
        }
    }
}
