/*
 * Runs a road-damage detector on camera preview frames and on single JPEG images, keeping every
 * detector call on one background handler thread. init loads the model on that thread, tries a GPU
 * config first and then a CPU config, and reports a result code on the main thread only after the
 * shared holder's warm-up step. Preview frames enter through onNv21Frame, which drops any frame
 * that arrives while another is being processed. Results go into a lock-guarded slot that callers
 * poll with takeLatestFrontResults, using a rising sequence number. startFront, stopFront and
 * release are queued on the same thread, so they take effect between frames, and release stops
 * that thread for good.
 */
package com.qualatec.road_detection.inference

import damage.Detection
import detection.DetectorConfig
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.veldatra.damagesdk.DamageDetector
import java.util.concurrent.atomic.AtomicBoolean

/**
 * YOLO 推理控制器：封装模型加载 + 相机预览帧推理。
 *
 * 线程模型：
 * - 所有对 DamageDetector 的调用都在 [inferenceThread]（HandlerThread）里串行执行；
 * - 回调（init / detectJpeg 的 onResult）统一经 [mainHandler] 切回主线程；
 * - 端侧预览：相邻帧丢弃策略（[frameInFlight]），推理中到来的帧直接跳过，
 *   只保留最新结果；
 * - 静态图推理（[detectJpeg]）同样走 [inferenceHandler]，与端侧预览串行。
 *
 * 结果以 FloatArray 交换：[left, top, right, bottom, score, classId, k, coeffs...]。
 */
internal class YoloInferenceController {

    @Volatile
    private var detector: DamageDetector? = null
    @Volatile
    private var initialized = false

    /**
     * The thread starts at construction, and tasks posted to inferenceHandler run one at a time in
     * post order. This is what serialises init, preview frames, JPEG detection and release.
     */
    private val inferenceThread = HandlerThread("YoloInference").apply { start() }
    private val inferenceHandler = Handler(inferenceThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    // ---- 端侧预览：最新结果槽 + 帧丢弃 ----
    @Volatile
    private var frontEnabled = false
    /**
     * The camera thread sets this true when it claims a frame, and the frame task's finally block
     * sets it back to false, so at most one preview frame is queued or running at a time.
     */
    private val frameInFlight = AtomicBoolean(false)

    // 帧率统计：累计端侧推理耗时 / 帧数，每 [STATS_LOG_EVERY] 帧打一行日志
    private var statsFrameCount = 0L
    /**
     * The stats fields are touched only on the inference thread (reset in startFront, updated in
     * recordFrontStats), so they need no lock.
     */
    private var statsCostSumMs = 0L
    private var statsMaxCostMs = 0L
    private var statsBoxSum = 0L

    // 收到第一帧端侧结果时打点
    private var firstResultLogged = false

    // 保护最新结果槽：推理线程写，UI 侧读
    private val lock = Any()
    // Seq 从 0 开始：0 表示"尚无结果"
    private var latestSeq = 0L
    /**
     * latestSeq, latestResults and the frame size always change together under lock, so a snapshot
     * never pairs boxes from one frame with the size of another.
     */
    private var latestResults: List<FloatArray> = emptyList()
    private var latestFrameWidth = 0
    private var latestFrameHeight = 0

    /**
     * 异步加载模型。
     * @param context 任意 Context（内部使用 applicationContext）
     * @param onResult 主线程回调：0=成功，1=加载异常，2=资源缺失或加载失败
     */
    fun init(context: Context, onResult: (Int) -> Unit) {
        // A frame or JPEG task that runs before this load finishes sees initialized as false and
        // produces no boxes.
        inferenceHandler.post {
            val start = SystemClock.elapsedRealtime()
            val cfg = DetectorConfig()
            Log.i(TAG, "init start | thread=${Thread.currentThread().name}" +
                    " | param=models/damage_v5.ncnn.param" +
                    " | bin=models/damage_v5.ncnn.bin" +
                    " | gpu=${cfg.useGpu} | threads=4 | inputSize=1920 | fp16=true")

            // 0=成功，1=加载异常，2=资源缺失或加载失败
            var code = 2
            // 先校验 assets 中的模型文件是否存在且可读，并打出文件大小便于定位。
            val assetsOk = checkModelAssets(context.applicationContext, cfg)
            // If either asset can't be opened, loading is skipped and code stays 2.
            if (assetsOk) {
                try {
                    // This only logs; getOrLoad below returns the same cached instance in any
                    // case.
                    val cached = YoloModelHolder.loaded()
                    if (cached != null) {
                        Log.i(TAG, "model already loaded in process, reuse cached instance (skip native reload)")
                    }
                    // If the holder already has a model, getOrLoad returns it whatever cfg says,
                    // so the CPU retry matters only when the first load in the process fails.
                    var loaded = loadWithConfig(context.applicationContext, cfg)
                    if (loaded == null) {
                        // 加载失败 → 关闭 GPU 用 CPU 重试一次。
                        Log.w(TAG, "model load failed with gpu=true, retry with cpu")
                        loaded = loadWithConfig(context.applicationContext, DetectorConfig().apply { useGpu = false })
                    }
                    if (loaded != null) {
                        // detector is assigned before initialized is set to true, and onNv21Frame
                        // and detectJpeg require both.
                        detector = loaded
                        initialized = true
                        code = 0
                        Log.i(TAG, "YOLO init success, model loaded from assets (memory only)")
                    } else {
                        Log.e(TAG, "model load failed: DamageDetector.load returned false (gpu & cpu both)")
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "YOLO init exception ${e.javaClass.name}: ${e.message}", e)
                    // A thrown exception maps to code 1, while a null result without an exception
                    // leaves code 2.
                    code = 1
                }
            }
            Log.i(TAG, "init done | code=$code | cost=${SystemClock.elapsedRealtime() - start}ms")
            // 成功后先热身，热身完成再回调。
            if (code == 0) {
                // ensureWarmedUp posts to the main handler, so onResult(0) runs on the main thread
                // after the warm-up attempt, whether that attempt succeeded or was skipped.
                YoloModelHolder.ensureWarmedUp { onResult(0) }
            } else {
                mainHandler.post { onResult(code) }
            }
        }
    }

    /**
     * 启动端侧实时预览：onNv21Frame 开始接收帧并推理。
     *
     * 所有状态变更都经 [inferenceHandler] 串行化，避免调用线程与推理线程并发读写
     * [frontEnabled] / [frameInFlight] / 统计字段。
     */
    fun startFront() {
        // Clearing the counters and the first-result flag makes each start log its own averages
        // and its own first result.
        inferenceHandler.post(YoloControllerTask(this, 1))
    }

    /**
     * 停止端侧实时预览：onNv21Frame 直接 return，不再接收新帧；清空最新结果槽。
     *
     * 走 [inferenceHandler]：保证 stop 与正在执行的帧推理串行。
     */
    fun stopFront() {
        // Resetting latestSeq to 0 marks the slot empty, so a later start never returns a stale
        // result from the previous session.
        inferenceHandler.post(YoloControllerTask(this, 0))
    }

    /**
     * 当前帧是否值得提取 YUV（即：端侧预览已开启 + 模型已就绪 + 没有正在处理的帧）。
     * 直接在调用线程检查，不进 inferenceHandler。
     */
    fun shouldExtractFrame(): Boolean = frontEnabled && detector != null && !frameInFlight.get()

    /**
     * 端侧实时预览的入口：把相机 NV21 帧送入推理链路。
     *
     * 丢帧策略：[frameInFlight] 是 true 说明上一帧还没推完 → 直接 return，不排队、
     * 不积压。最新结果通过 [takeLatestFrontResults] 读取。
     */
    fun onNv21Frame(nv21: ByteArray, srcWidth: Int, srcHeight: Int, rotationDegrees: Int) {
        if (!frontEnabled) return
        // compareAndSet claims the single in-flight slot. A second frame that arrives before the
        // finally block resets the flag returns here and is dropped, not queued.
        if (!frameInFlight.compareAndSet(false, true)) return

        inferenceHandler.post {
            try {
                val d = detector
                // return@post still runs the finally block, so the in-flight flag is released.
                if (!initialized || d == null) return@post

                val start = SystemClock.elapsedRealtime()
                // nv21 is captured by reference and read later on the inference thread, so if the
                // caller changes the array in the meantime, the detector sees the changed
                // contents.
                val raw = d.detectNV21(nv21, srcWidth, srcHeight, rotationDegrees)
                // rotation 为 90/270 时输出坐标已是旋转后画面，帧宽高需要交换。
                val rotatedW = if (rotationDegrees % 180 == 90) srcHeight else srcWidth
                val rotatedH = if (rotationDegrees % 180 == 90) srcWidth else srcHeight
                storeLatest(raw, rotatedW, rotatedH)
                recordFrontStats(SystemClock.elapsedRealtime() - start, raw.size)
            } catch (e: Throwable) {
                Log.e(TAG, "front inference exception", e)
            } finally {
                // Releasing the flag in finally keeps an exception or early return from blocking
                // all later frames.
                frameInFlight.set(false)
            }
        }
    }

    /** 每 [STATS_LOG_EVERY] 帧打印一次平均 / 最大端侧推理耗时。 */
    private fun recordFrontStats(costMs: Long, boxCount: Int) {
        // The counters accumulate from startFront, so each log line averages all frames so far,
        // not just the last 100. For example, 100 frames totalling 4530 ms log avg=45ms, because
        // integer division truncates.
        statsFrameCount++
        statsCostSumMs += costMs
        if (costMs > statsMaxCostMs) statsMaxCostMs = costMs
        statsBoxSum += boxCount
        if (statsFrameCount % STATS_LOG_EVERY == 0L) {
            val avg = statsCostSumMs / statsFrameCount
            Log.i(TAG, "front stats | frames=$statsFrameCount " +
                    "avg=${avg}ms max=${statsMaxCostMs}ms " +
                    "avgBoxes=${statsBoxSum / statsFrameCount}")
        }
    }

    /**
     * 取最新一帧端侧推理结果；端侧预览未开启或尚无结果时返回 null。
     */
    fun takeLatestFrontResults(): FrontSnapshot? {
        synchronized(lock) {
            // Returns null while preview is off, even if the slot still holds data, and returns
            // null before the first stored result.
            if (!frontEnabled || latestSeq == 0L) return null
            // storeLatest assigns a new list instead of changing the old one, so a snapshot's
            // boxes stay as they were when taken.
            return FrontSnapshot(latestSeq, latestFrameWidth, latestFrameHeight, latestResults)
        }
    }

    /**
     * 单张 JPEG 推理。onResult 在主线程回调：源图宽、高与检测框；
     * 解码失败、模型未就绪或推理异常时宽高为 0、检测框为空。
     */
    fun detectJpeg(jpeg: ByteArray, onResult: (Int, Int, List<FloatArray>) -> Unit) {
        // Queued behind any pending preview frame and run serially with it, so a JPEG request can
        // wait for one frame inference.
        inferenceHandler.post {
            var list = emptyList<FloatArray>()
            // 源图实际宽高，随检测框一起回传，供调用方换算坐标。
            var frameWidth = 0
            var frameHeight = 0
            try {
                val d = detector
                if (initialized && d != null) {
                    // inSampleSize = 1（默认）：读出的就是原始分辨率，frameWidth/Height 才是真实源图尺寸。
                    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                    if (bmp != null) {
                        frameWidth = bmp.width
                        frameHeight = bmp.height
                        try {
                            // Boxes use the same FloatArray layout as preview results, at target
                            // size STILL_TARGET_SIZE.
                            list = d.detect(bmp, STILL_TARGET_SIZE).map { it.toFloatArray() }
                        } finally {
                            // Recycling in finally frees the decoded bitmap even when detect
                            // throws.
                            if (!bmp.isRecycled) bmp.recycle()
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "jpeg inference exception", e)
            }
            // The callback is always posted. If detect throws after decoding, the real width and
            // height arrive with an empty list.
            mainHandler.post { onResult(frameWidth, frameHeight, list) }
        }
    }

    /**
     * 停止端侧预览、丢弃对 detector 的引用、清空结果槽，并停掉推理线程。
     * 已排队的任务先执行完（[HandlerThread.quitSafely]）。
     */
    fun release() {
        // This runs after every task posted before it. Only this controller's reference is
        // dropped; the model stays cached in YoloModelHolder, so a new controller's init gets the
        // same instance.
        inferenceHandler.post(YoloControllerTask(this, 2))
    }

    /** 端侧推理结果快照：seq 用于判别是否有新结果。 */
    data class FrontSnapshot(
        val seq: Long,
        val frameWidth: Int,
        val frameHeight: Int,
        val boxes: List<FloatArray>,
    )

    companion object {
        private const val TAG = "YoloInfer"

        @JvmStatic
        fun runStartFront(controller: YoloInferenceController) = with(controller) {
            frontEnabled = true
            frameInFlight.set(false)
            firstResultLogged = false
            statsFrameCount = 0
            statsCostSumMs = 0
            statsMaxCostMs = 0
            statsBoxSum = 0
            Log.i(TAG, "front inference started")
        }

        @JvmStatic
        fun runStopFront(controller: YoloInferenceController) = with(controller) {
            frontEnabled = false
            frameInFlight.set(false)
            synchronized(lock) {
                latestSeq = 0
                latestResults = emptyList()
                latestFrameWidth = 0
                latestFrameHeight = 0
            }
            Log.i(TAG, "front inference stopped")
        }

        @JvmStatic
        fun runRelease(controller: YoloInferenceController) = with(controller) {
            frontEnabled = false
            frameInFlight.set(false)
            detector = null
            initialized = false
            synchronized(lock) {
                latestSeq = 0
                latestResults = emptyList()
                latestFrameWidth = 0
                latestFrameHeight = 0
            }
            Log.i(TAG, "YOLO released")
            // After quitSafely, tasks posted to inferenceHandler are no longer run, so frames or
            // detectJpeg calls made after release never produce results or callbacks.
            inferenceThread.quitSafely()
        }

        @JvmStatic
        fun notifyInitSuccess(onResult: (Int) -> Any?): Any? = onResult(0)

        @JvmStatic
        fun runInitCallback(onResult: (Int) -> Any?, code: Int) {
            onResult(code)
        }

        // 模型加载后设置的检测阈值
        private const val DEFAULT_CONF_THRESHOLD = 0.25f
        /**
         * These values are applied in loadWithConfig on every successful load or reuse, replacing
         * the holder's own score threshold of 0.2.
         */
        private const val DEFAULT_IOU_THRESHOLD = 0.7f
        private const val DEFAULT_MAX_DETECTIONS = 300

        // 静态图推理的目标边长
        private const val STILL_TARGET_SIZE = 1920

        // 端侧预览的目标边长
        private const val PREVIEW_TARGET_SIZE = 960

        // 端侧每 100 帧打印一次统计
        private const val STATS_LOG_EVERY = 100L
    }

    /** 检查 native 模型资源（param/bin 文件）能否打开，并打印大小。 */
    private fun checkModelAssets(context: Context, cfg: DetectorConfig): Boolean {
        // Both paths are checked even when the first fails, so each missing file gets its own log
        // line.
        var ok = true
        for (r in listOf("models/damage_v5.ncnn.param", "models/damage_v5.ncnn.bin")) {
            try {
                context.assets.open(r).use {
                    val size = it.available()
                    Log.i(TAG, "asset ok | path=$r | size=${size}B")
                }
            } catch (e: Throwable) {
                ok = false
                Log.e(TAG, "asset MISSING | path=$r | ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        return ok
    }

    /**
     * 按指定配置取得（必要时加载）模型，并设置检测阈值。
     * 加载失败返回 null。
     */
    private fun loadWithConfig(
        context: Context,
        cfg: DetectorConfig,
    ): DamageDetector? {
        // The holder returns a process-wide shared instance, so these setters change the
        // thresholds for every user of it.
        val loaded = YoloModelHolder.getOrLoad(context, cfg) ?: return null
        loaded.scoreThreshold = DEFAULT_CONF_THRESHOLD
        loaded.iouThreshold = DEFAULT_IOU_THRESHOLD
        loaded.maxDetections = DEFAULT_MAX_DETECTIONS
        return loaded
    }

    private fun storeLatest(raw: List<Detection>, frameWidth: Int, frameHeight: Int) {
        val boxes = raw.map { it.toFloatArray() }
        // The sequence is pre-incremented, so the first stored result gets seq 1 and 0 keeps
        // meaning "no result".
        val seq = synchronized(lock) { ++latestSeq; latestResults = boxes; latestFrameWidth = frameWidth; latestFrameHeight = frameHeight; latestSeq }
        // firstResultLogged is touched only on the inference thread.
        if (!firstResultLogged) {
            firstResultLogged = true
            Log.i(TAG, "first front result | seq=$seq | frame=${frameWidth}x$frameHeight | boxes=${boxes.size}")
        }
    }

    /**
     * 把 [Detection] 转成 FloatArray：coeffs 少于 6 个时为
     * `[left, top, right, bottom, score, classId]`；否则为
     * `[left, top, right, bottom, score, classId, k, coeffs[0 until 2k]]`，k = coeffs.size / 2。
     */
    private fun Detection.toFloatArray(): FloatArray {
        val mk = coeffs
        // With fewer than 6 coeffs, the array has 6 elements and no k slot.
        if (mk.size < 6) return floatArrayOf(left, top, right, bottom, score, classId.toFloat())
        // Example: 8 coeffs give k=4 and a 15-element array, where out[6]=4, out[7..10] holds
        // coeffs[0..3] and out[11..14] holds coeffs[4..7]. With 7 coeffs, k=3, so only
        // coeffs[0..5] are copied.
        val k = mk.size / 2
        val out = FloatArray(7 + 2 * k)
        out[0] = left
        out[1] = top
        out[2] = right
        out[3] = bottom
        out[4] = score
        out[5] = classId.toFloat()
        out[6] = k.toFloat()
        // The two copies together place coeffs[0 until 2k] contiguously from index 7.
        System.arraycopy(mk, 0, out, 7, k)
        System.arraycopy(mk, k, out, 7 + k, k)
        return out
    }
}
