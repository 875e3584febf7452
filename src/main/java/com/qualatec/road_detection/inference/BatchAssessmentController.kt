/*
 * Runs offline road-damage detection over a batch of image files and reports per-image results
 * plus a grid-annotated copy of each damaged image. init, runAssess and release post their work to
 * one private HandlerThread, so loading, batches and release run strictly in order, and callbacks
 * mostly return through the main-thread Handler. Inside a batch, one decode thread feeds bitmaps
 * through a small bounded queue to the inference loop, which hands each detection list to one
 * post-processing thread. Post-processing drops the seam class, merges overlapping same-class
 * detections, maps each merged instance onto a grid of 0.1 m cells and renders the occupied cells.
 * A shared cancel flag, read by the decode thread and the inference loop, stops a batch early.
 */
package com.qualatec.road_detection.inference

import detection.DamageLabels
import detection.DetectorConfig
import detection.RawDetection
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.veldatra.damagesdk.DamageDetector
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * 巡检批量病害检测控制器。
 *
 * 对每张图做离线推理：合并同类重叠框、按图像物理尺寸计算 0.1m 网格占用、
 * 把命中网格叠加到图上输出到标注目录，同时产出逐图病害结果。
 * 模型实例通过 [YoloModelHolder] 获取。
 */
class BatchAssessmentController {

    companion object {
        private const val TAG = "AssessInfer"

        @JvmStatic
        fun reportNotInitialized(onResult: (Map<String, Any?>) -> Any?, results: List<Map<String, Any?>>) {
            onResult(mapOf("ok" to false, "error" to "assess not initialized", "results" to results))
        }

        @JvmStatic
        fun reportSuccess(onResult: (Map<String, Any?>) -> Any?, results: List<Map<String, Any?>>) {
            onResult(mapOf("ok" to true, "error" to null, "results" to results))
        }

        @JvmStatic
        fun notifyInitSuccess(onResult: (Int) -> Any?): Any? = onResult(0)

        @JvmStatic
        fun runInitCallback(onResult: (Int) -> Any?, code: Int) {
            onResult(code)
        }

        /** 推理置信度阈值 */
        private const val DEFAULT_CONF_THRESHOLD = 0.25f
        /** NMS IoU 阈值 */
        private const val DEFAULT_IOU_THRESHOLD = 0.7f
        /** 最大检测框数 */
        private const val DEFAULT_MAX_DETECTIONS = 300

        // ---- 网格尺寸：每格 0.1m ----
        private const val PIXELS_PER_METER = 1000.0
        /**
         * Cell edge in metres; computeGrid multiplies it by the image size in pixels and divides
         * by the per-image scale to get a cell size in pixels.
         */
        private const val CELL_METERS = 0.1

        /** 正射图等比缩放判定：宽度容差与缩放档数 */
        private const val TOP_VIEW_WIDTH_TOLERANCE = 0.02
        /**
         * With five steps, the image width is compared against scaleX × 1000 divided by 1, 2, 4, 8
         * and 16.
         */
        private const val TOP_VIEW_SCALE_STEPS = 5

        private const val SEAM_CLASS_ID = 4
        /**
         * Crack classes use a denser coverage sample grid and a lower coverage threshold than the
         * other classes.
         */
        private val CRACK_CLASS_IDS = intArrayOf(0, 3, 7)

        // 占用过滤：覆盖率采样数与最低覆盖率（裂缝类单独一档）
        private const val COVERAGE_SAMPLES = 5
        /**
         * With 5×5 samples, a cell needs at least 8 of 25 points inside the mask (8/25 = 0.32 ≥
         * 0.3). Cracks use 10×10 samples and need 10 of 100.
         */
        private const val GRID_MIN_MASK_RATIO = 0.3f
        private const val COVERAGE_SAMPLES_CRACK = 10
        private const val GRID_MIN_MASK_RATIO_CRACK = 0.1f
        /**
         * Cell size in pixels used on an axis when no positive scale was supplied for that axis.
         */
        private const val FALLBACK_CELL_PX = 100f

        /** 同类合并：两框交集面积须达到较小框面积的该比例才合并 */
        private const val MERGE_BOX_OVERLAP_RATIO = 0.3f

        // ---- 解码 → 推理 → 后处理 流水线参数 ----
        private const val DECODE_QUEUE_CAPACITY = 3
        /**
         * These bound how long the pipeline's finally block waits, first for the decode thread and
         * then for the post thread. After the post timeout, any slot still unwritten is dropped
         * from the batch result.
         */
        private const val DECODE_DRAIN_TIMEOUT_S = 3L
        private const val POST_DRAIN_TIMEOUT_S = 60L
        /**
         * The inference loop polls in slices of this length, so a cancel is noticed within about
         * half a second even when no item is waiting.
         */
        private const val DECODE_POLL_TIMEOUT_MS = 500L
    }

    // 初始化、批量推理与释放都在 inferenceThread 上串行执行；回调统一切回主线程。
    private val inferenceThread = HandlerThread("BatchAssessment").apply { start() }
    private val inferenceHandler = Handler(inferenceThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Both are set only by init's posted work and cleared by release's. runAssess needs both
     * before it starts a batch.
     */
    @Volatile private var detector: DamageDetector? = null
    @Volatile private var initialized = false
    /**
     * cancel sets this from any thread, and it is read by the decode tasks and the inference loop.
     * Only init's posted work clears it, so after cancel every later batch ends at once with no
     * results until init runs again.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Created on the caller's thread in init and used during batches to pace inference. If it is
     * null, no pacing is applied.
     */
    private var thermal: AssessmentThermalGovernor? = null

    /**
     * Loads the model asynchronously and reports a result code: 0 on success, 1 if an exception
     * occurs while loading, and 2 if model assets are missing or both load attempts return null.
     * Failures are posted to the main thread. On success, the callback is handed to
     * YoloModelHolder.ensureWarmedUp instead.
     */
    fun init(context: Context, onResult: (Int) -> Unit) {
        thermal = AssessmentThermalGovernor(context.applicationContext)
        inferenceHandler.post {
            // Clearing the flag here is what re-enables batches after a previous cancel.
            cancelled.set(false)
            val t0 = SystemClock.elapsedRealtime()
            val config = DetectorConfig()
            Log.i(TAG, "init start | thread=${Thread.currentThread().name} | param=models/damage_v5.ncnn.param | bin=models/damage_v5.ncnn.bin | gpu=${config.useGpu} | threads=4 | inputSize=1920 | fp16=true")

            // 结果码：0 成功，1 初始化异常，2 模型文件缺失或加载失败
            val code = if (!checkModelAssets(context.applicationContext, config)) {
                2
            } else {
                try {
                    if (YoloModelHolder.loaded() != null) {
                        Log.i(TAG, "model already loaded in process, reuse cached instance (skip native reload)")
                    }
                    // The first attempt uses the default DetectorConfig. A second attempt with useGpu
                    // set to false is made only when the first returns null. An exception from
                    // either attempt skips the rest and yields code 1.
                    val loaded = loadWithConfig(context.applicationContext, config)
                        ?: run {
                            // GPU 加载失败 → 回退到 CPU
                            Log.w(TAG, "model load failed with gpu=true, retry with cpu")
                            val cpuConfig = DetectorConfig().apply { useGpu = false }
                            loadWithConfig(context.applicationContext, cpuConfig)
                        }
                    if (loaded != null) {
                        detector = loaded
                        initialized = true
                        Log.i(TAG, "assess init success, model loaded from assets (4.3 offline)")
                        0
                    } else {
                        Log.e(TAG, "model load failed: DamageDetector.load returned false (gpu & cpu both)")
                        2
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "assess init exception ${t.javaClass.name}: ${t.message}", t)
                    1
                }
            }

            Log.i(TAG, "init done | code=$code | cost=${SystemClock.elapsedRealtime() - t0}ms")

            // 成功：交给 YoloModelHolder.ensureWarmedUp 回调；失败：主线程回调结果码
            if (code == 0) {
                YoloModelHolder.ensureWarmedUp { onResult.invoke(0) }
            } else {
                mainHandler.post { onResult.invoke(code) }
            }
        }
    }

    /**
     * Queues one batch behind any earlier work on the inference thread. The optional arrays are
     * indexed by class id and the scale lists by file position. A missing or short entry falls
     * back to the built-in label, colour or unit, or to the fallback cell size. The callback
     * receives a map with ok, error and results keys, always posted to the main thread.
     */
    fun runAssess(
        files: List<String>,
        annotationDir: String,
        classLabels: Array<String>? = null,
        classBgColors: IntArray? = null,
        classUnits: Array<String>? = null,
        scaleXes: List<Double>? = null,
        scaleYes: List<Double>? = null,
        onResult: (Map<String, Any?>) -> Unit
    ) {
        inferenceHandler.post {
            val results = mutableListOf<Map<String, Any?>>()
            val d = detector
            if (!initialized || d == null) {
                Log.e(TAG, "assess run skipped: not initialized")
                mainHandler.post {
                    onResult.invoke(mapOf("ok" to false, "error" to "assess not initialized", "results" to results))
                }
                return@post
            }
            try {
                // If the directory cannot be created or written, saveAnnotated returns null for
                // each image and annotatedPath is null.
                val annotatedDir = File(annotationDir).apply { if (!exists()) mkdirs() }
                // results stays empty until runPipeline returns, so an exception inside the
                // pipeline reports ok=false with an empty list.
                results.addAll(
                    runPipeline(
                        d, files, annotatedDir,
                        classLabels, classBgColors, classUnits,
                        scaleXes, scaleYes,
                    )
                )
                val safeRt = Runtime.getRuntime()
                val jheapUsed = (safeRt.totalMemory() - safeRt.freeMemory()) / 1024 / 1024
                val jheapMax = safeRt.totalMemory() / 1024 / 1024
                Log.i(TAG, "assess batch done files=${results.size} cancelled=${cancelled.get()} | thermal=L${thermal?.level ?: 0} | javaHeap=${jheapUsed}MB/${jheapMax}MB")
            } catch (t: Throwable) {
                Log.e(TAG, "assess batch exception", t)
                mainHandler.post {
                    onResult.invoke(mapOf("ok" to false, "error" to (t.message ?: "assess batch exception"), "results" to results))
                }
                return@post
            }
            mainHandler.post {
                onResult.invoke(mapOf("ok" to true, "error" to null, "results" to results))
            }
        }
    }

    /**
     * Only raises the flag. A running batch stops at its next check and still reports ok=true with
     * the results finished so far.
     */
    fun cancel() {
        cancelled.set(true)
    }

    /**
     * Runs after any queued init or batch. It drops the detector reference and then quits the
     * looper, so work posted afterwards, including new init or runAssess calls, is not executed
     * and their callbacks never fire.
     */
    fun release() {
        inferenceHandler.post {
            cancelled.set(true)
            initialized = false
            detector = null
            Log.i(TAG, "assess released")
            inferenceThread.quitSafely()
        }
    }

    /**
     * 解码 → 推理 → 后处理 三段式流水线。
     *
     * - 单线程解码，结果投递到容量为 [DECODE_QUEUE_CAPACITY] 的有界队列，最后投递 [DecodePoison] 收尾。
     * - 当前线程逐张推理，解码失败或推理失败的图记为失败结果，不中断序列。
     * - 单线程后处理，把结果写入对应下标。
     * - 结束（含异常）时停止解码、回收队列中残留的 bitmap，并等待后处理完成，结果按原顺序返回。
     */
    private fun runPipeline(
        detector: DamageDetector,
        imageFiles: List<String>,
        annotatedDir: File,
        classLabels: Array<String>?,
        classBgColors: IntArray?,
        classUnits: Array<String>?,
        scaleXes: List<Double>?,
        scaleYes: List<Double>?,
    ): List<Map<String, Any?>> {
        // One slot per input file lets the post thread write by index, and the final list keeps
        // input order.
        val total = imageFiles.size
        val results = arrayOfNulls<Map<String, Any?>>(total)
        // Capacity 3 limits how many decoded bitmaps can wait ahead of inference. The decode
        // thread blocks in put once the queue is full.
        val queue = ArrayBlockingQueue<Any>(DECODE_QUEUE_CAPACITY)  // DecodedItem | DecodePoison
        // Both pools are single-threaded, so decoding follows file order and post tasks run one at
        // a time in submission order. Daemon threads do not keep the process alive.
        val decodePool = Executors.newSingleThreadExecutor { r -> Thread(r, "AssessDecode").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 } }
        val postPool = Executors.newSingleThreadExecutor { r -> Thread(r, "AssessPost").apply { isDaemon = true } }
        val gov = thermal
        try {
            // Every decode task is submitted up front. The executor holds the pending tasks while
            // the bounded queue throttles actual decoding.
            for ((i, path) in imageFiles.withIndex()) {
                decodePool.execute {
                    // After cancel, the remaining tasks return without decoding or queuing
                    // anything.
                    if (cancelled.get()) return@execute
                    val queuedAt = SystemClock.elapsedRealtime()
                    var decoded: Bitmap? = null
                    try {
                        // The timestamp is taken before decoding, so the cost logged by
                        // postProcess spans decoding, queue wait, inference and post-processing.
                        decoded = decodeOriented(path)
                        queue.put(DecodedItem(i, path, queuedAt, decoded, null))
                    } catch (ie: InterruptedException) {
                        // shutdownNow ended the wait in put: nothing takes this item any more.
                        decoded?.recycle()
                    } catch (t: Throwable) {
                        // 解码失败也投递一项，由推理循环记为该图失败
                        try {
                            // A failure is queued as an item with a null bitmap so the loop can
                            // record a failure result at the right index. An interrupt here, such
                            // as from shutdownNow, drops it.
                            queue.put(DecodedItem(i, path, queuedAt, null, t))
                        } catch (ie: InterruptedException) {
                        }
                    }
                }
            }
            // Submitted last to the same single thread, so the end marker reaches the queue only
            // after every item.
            decodePool.execute { try { queue.put(DecodePoison) } catch (e: InterruptedException) { } }

            var first = true
            while (true) {
                // 取消、中断或收到毒丸时结束
                val taken = takeDecoded(queue) ?: break
                if (taken === DecodePoison) break
                val item = taken as? DecodedItem ?: continue
                if (cancelled.get()) {
                    item.bmp?.recycle()
                    break
                }
                val bmp = item.bmp
                if (bmp == null) {
                    Log.e(TAG, "assess single image failed path=${item.path}", item.error ?: IllegalStateException("图片解码失败: ${item.path}"))
                    // A decode failure fills the slot with a zero-sized, undamaged result rather
                    // than leaving it null, so the image still appears in the output.
                    results[item.index] = failureOutcome(item.path)
                    continue
                }
                // 首张只评估一次节流，不等待；之后按节流结果等待
                if (first) {
                    // The first call passes true and discards its return value, so the first image
                    // is never delayed.
                    gov?.pacingDelayMs(true)
                    first = false
                } else {
                    // For later images, a positive delay from the governor sleeps the inference
                    // thread before detection. Without a governor there is no delay.
                    val d = gov?.pacingDelayMs()
                    if (d != null && d > 0L) SystemClock.sleep(d)
                }
                val raw = try {
                    detector.detectBitmap(bmp, 0)
                } catch (t: Throwable) {
                    Log.e(TAG, "assess single image failed path=${item.path}", t)
                    // On inference failure the loop still owns the bitmap, so it recycles it here.
                    // On success, ownership passes to postTask, which recycles it when done.
                    if (!bmp.isRecycled) bmp.recycle()
                    results[item.index] = failureOutcome(item.path)
                    continue
                }
                // Inference of the next image proceeds while this one is post-processed on the
                // other thread. Each task writes only its own index of results.
                postPool.execute { postTask(item, bmp, raw, annotatedDir, classLabels, classBgColors, classUnits, scaleXes, scaleYes, results) }
            }
        } finally {
            // shutdownNow interrupts a decode thread blocked in queue.put and drops decode tasks
            // not yet started.
            decodePool.shutdownNow()
            try {
                decodePool.awaitTermination(DECODE_DRAIN_TIMEOUT_S, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
            }
            // Bitmaps that were decoded but never taken, after a cancel, interrupt or exception,
            // are recycled here. This runs after the decode shutdown so nothing new arrives while
            // draining.
            while (true) {
                val left = queue.poll() ?: break
                if (left is DecodedItem) {
                    val leftBmp = left.bmp
                    if (leftBmp != null && !leftBmp.isRecycled) leftBmp.recycle()
                }
            }
            // shutdown lets already submitted post tasks finish. Waiting up to 60 s lets their
            // bitmaps be recycled and their results written before the list is built.
            postPool.shutdown()
            try {
                postPool.awaitTermination(POST_DRAIN_TIMEOUT_S, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
            }
        }
        // Slots never written, because of cancellation or a post task still running after the
        // timeout, are dropped. The list can then be shorter than the input, and its positions no
        // longer match file indices.
        return results.filterNotNull()
    }

    /** 单图后处理任务：生成结果写入 results[index]，失败时写入失败结果；最后回收 bitmap。 */
    private fun postTask(item: DecodedItem, bmp: Bitmap, raw: List<RawDetection>, annotatedDir: File,
                         classLabels: Array<String>?, classBgColors: IntArray?, classUnits: Array<String>?,
                         scaleXes: List<Double>?, scaleYes: List<Double>?,
                         results: Array<Map<String, Any?>?>) {
        try {
            // Scales are matched to images by input index. A short list or null gives null, which
            // computeGrid turns into the fallback cell size.
            val sx = scaleXes?.getOrNull(item.index)
            val sy = scaleYes?.getOrNull(item.index)
            results[item.index] = postProcess(item.path, bmp, raw, annotatedDir, item.index, classLabels, classBgColors, classUnits, sx, sy, item.startedAtMs)
        } catch (t: Throwable) {
            Log.e(TAG, "assess single image failed path=${item.path}", t)
            results[item.index] = failureOutcome(item.path)
        } finally {
            // The bitmap is recycled in every case, including when postProcess throws, because
            // this task owns it once inference has succeeded.
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

    /** 轮询解码队列；取消或线程中断时返回 null。 */
    private fun takeDecoded(queue: ArrayBlockingQueue<Any>): Any? {
        // Blocks until an item arrives, checking the cancel flag before each poll.
        while (true) {
            if (cancelled.get()) return null
            val x: Any? = try {
                queue.poll(DECODE_POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                return null
            }
            if (x != null) return x
        }
    }

    private fun decodeOriented(path: String): Bitmap? = AssessmentAnnotationRenderer.decodeOriented(path)

    /** 单图后处理：过滤接缝类、同类合并、计算网格、渲染并保存标注图，返回该图结果。 */
    private fun postProcess(path: String, bmp: Bitmap, raw: List<RawDetection>, annotatedDir: File, idx: Int,
                            classLabels: Array<String>?, classBgColors: IntArray?, classUnits: Array<String>?,
                            scaleX: Double?, scaleY: Double?, queuedAtMs: Long): Map<String, Any?> {
        val fileName = File(path).name
        // ① 去掉接缝类
        val filtered = raw.filter { it.classId != SEAM_CLASS_ID }

        // ② 同类合并 + 网格计算，第一个实例的网格作为渲染网格
        val instances = mergeSameClass(filtered)
        // Grid size depends only on the image size and scales, so every instance gets the same
        // cell size and layout, and the first grid can drive rendering for all of them.
        val grids = instances.map { computeGrid(it, bmp.width, bmp.height, scaleX, scaleY) }
        val primary = grids.firstOrNull()

        // ③ 渲染并保存标注图，得到其绝对路径
        val annotatedRel = if (instances.isEmpty() || primary == null) null else {
            val entries = instances.mapIndexed { k, d ->
                AssessmentAnnotationRenderer.Entry(grids[k].occupiedIndices(), labelOf(d, grids[k].cellCount, classLabels, classUnits), AssessmentAnnotationRenderer.colorOf(d.classId, classBgColors))
            }
            val annotated = AssessmentAnnotationRenderer.render(bmp, primary.cellW, primary.cellH, primary.cols, primary.rows, entries)
            // The rendered copy is recycled after saving. The source bitmap is left for postTask
            // to recycle.
            val rel = saveAnnotated(annotated, annotatedDir, fileName, idx)
            if (!annotated.isRecycled) annotated.recycle()
            rel
        }

        val damaged = instances.isNotEmpty()
        val count = instances.size
        val cellCounts = grids.map { it.cellCount }
        val ms = SystemClock.elapsedRealtime() - queuedAtMs
        Log.i(TAG, "assess image ok | file=$fileName | damaged=$damaged | count=$count | seam=${raw.size - filtered.size} | cells=$cellCounts | cost=${ms}ms")
        // 无病害时网格字段为 null
        val output = linkedMapOf<String, Any?>("fileName" to fileName, "width" to bmp.width, "height" to bmp.height, "damaged" to damaged, "damageCount" to count, "boxes" to instances.map { listOf(it.x1.toDouble(), it.y1.toDouble(), it.x2.toDouble(), it.y2.toDouble(), it.conf.toDouble(), it.classId.toDouble()) })
        output["cellCounts"] = cellCounts
        output["cells"] = grids.map { it.occupiedIndices() }
        output["gridCellW"] = primary?.cellW?.toDouble()
        output["gridCellH"] = primary?.cellH?.toDouble()
        output["gridCols"] = primary?.cols
        output["gridRows"] = primary?.rows
        output["annotatedPath"] = annotatedRel
        return output
    }

    /** 标注文字：优先用调用方传入的类名与单位，否则用内置类名与渲染器默认单位。 */
    private fun labelOf(d: DamageInstance, cellCount: Int, classLabels: Array<String>?, classUnits: Array<String>?): String {
        // Caller labels win when they have an entry for the class id. Otherwise ids 0 to 7 read
        // DamageLabels.NAMES, and any other id, or a failed lookup, uses a fixed unknown-damage
        // name. Units follow the same caller-first rule.
        val name = classLabels?.getOrNull(d.classId)
            ?: runCatching {
                val classId = d.classId
                if (classId >= 0 && classId < 8) DamageLabels.NAMES[classId] else "未知病害"
            }.getOrDefault("未知病害")
        val unit = classUnits?.getOrNull(d.classId) ?: AssessmentAnnotationRenderer.unitOf(d.classId)
        return AssessmentAnnotationRenderer.labelFor(name, unit, cellCount)
    }

    /** 保存标注图为 `序号_文件名.jpg`，失败返回 null。 */
    private fun saveAnnotated(bitmap: Bitmap, dir: File, fileName: String, idx: Int): String? {
        // Only the listed extensions, in any case, are replaced. "a.PNG" becomes "a.jpg", while a
        // name without one of them is kept as it is.
        val base = Regex("\\.(jpg|jpeg|png|webp|bmp)$", RegexOption.IGNORE_CASE).replace(fileName, ".jpg")
        // The one-based, zero-padded index keeps files in input order and separates inputs with
        // the same name. Index 0 with "a.jpg" gives "0001_a.jpg".
        val out = File(dir, String.format("%04d_%s", idx + 1, base))
        if (!AssessmentAnnotationRenderer.saveJpeg(bitmap, out.absolutePath)) {
            Log.e(TAG, "save annotated failed | path=${out.absolutePath}")
            return null
        }
        return out.absolutePath
    }

    /** 同类合并：同类且重叠的框用并查集归为一组，组内取最大置信度与外接框，掩膜全部保留。 */
    private fun mergeSameClass(raw: List<RawDetection>): List<DamageInstance> {
        if (raw.isEmpty()) return emptyList()
        val n = raw.size
        val parent = IntArray(n) { it }
        // find walks to the root, then points every node on the path directly at it, so later
        // lookups are short.
        fun find(x: Int): Int { var k = x; while (parent[k] != k) k = parent[k]; var c = x; while (parent[c] != k) { val t = parent[c]; parent[c] = k; c = t }; return k }
        fun union(a: Int, b: Int) { val ra = find(a); val rb = find(b); if (ra != rb) parent[rb] = ra }
        // Every pair is compared once, which is quadratic in the number of detections. Merging is
        // transitive: if A overlaps B and B overlaps C, all three form one group even if A and C
        // do not overlap.
        for (i in 0 until n) for (j in i + 1 until n) {
            if (raw[i].classId == raw[j].classId && overlaps(raw[i], raw[j])) union(i, j)
        }
        // Groups are keyed by root in the order their first member appears, so instance order
        // follows the earliest detection of each group.
        val comps = linkedMapOf<Int, MutableList<RawDetection>>()
        for (i in 0 until n) comps.getOrPut(find(i)) { mutableListOf() }.add(raw[i])
        return comps.values.map { c ->
            val masks = ArrayList<FloatArray>()
            // Each member contributes one contour: its mask when it has at least three points,
            // otherwise the four corners of its box.
            for (d in c) {
                // 无有效掩膜时以检测框四角代替
                if (d.points.size >= 6) masks.add(d.points)
                else masks.add(floatArrayOf(d.x1, d.y1, d.x2, d.y1, d.x2, d.y2, d.x1, d.y2))
            }
            // The merged box spans all members, and the confidence is their maximum. hasRealMask
            // is true if any member has a polygon, which turns on the coverage threshold for the
            // whole instance.
            DamageInstance(
                classId = c[0].classId, conf = c.maxOf { it.conf },
                x1 = c.minOf { it.x1 }, y1 = c.minOf { it.y1 }, x2 = c.maxOf { it.x2 }, y2 = c.maxOf { it.y2 },
                masks, hasRealMask = c.any { it.points.size >= 6 }
            )
        }
    }

    /** 两框是否合并：框须相交；掩膜多边形相交，或交集面积 ≥ 较小框面积 × 0.3。 */
    private fun overlaps(a: RawDetection, b: RawDetection): Boolean {
        // ix and iy are the overlap width and height. A zero or negative value means the boxes
        // only touch or are apart, and such boxes never merge.
        val ix = min(a.x2, b.x2) - max(a.x1, b.x1)
        val iy = min(a.y2, b.y2) - max(a.y1, b.y1)
        if (ix <= 0 || iy <= 0) return false
        // Intersecting polygons merge however small the box overlap is.
        if (a.points.size >= 6 && b.points.size >= 6 && polygonsIntersect(a.points, b.points)) return true
        val inter = ix * iy
        val areaA = max(1f, (a.y2 - a.y1) * (a.x2 - a.x1))
        val areaB = max(1f, (b.y2 - b.y1) * (b.x2 - b.x1))
        // For example, boxes 0–10 × 0–10 (area 100) and 5–25 × 0–10 (area 200) overlap by 5 × 10 =
        // 50, which is at least 0.3 × 100 = 30, so they merge. Areas are floored at 1 so
        // degenerate boxes still get a positive threshold.
        return inter >= MERGE_BOX_OVERLAP_RATIO * min(areaA, areaB)
    }

    /**
     * 计算病害的 0.1m 网格占用（图像像素空间）：
     *  - 格宽按 `imgW * 0.1 / scaleX`，无比例时用 [FALLBACK_CELL_PX]。
     *  - 等比正射图格高等于格宽，否则按 `imgH * 0.1 / scaleY`。
     *  - 真实掩膜的格子须达到最低覆盖率（裂缝类 10%，其余 30%）才计入；一格都没有时不设门限重算。
     */
    private fun computeGrid(d: DamageInstance, imgW: Int, imgH: Int, scaleX: Double?, scaleY: Double?): GridMetrics {
        val isScaleValid = scaleX != null && scaleX > 0
        // For example, imgW 4000 and scaleX 4.0 give 4000 × 0.1 / 4 = 100 px per cell. The clamp
        // to 1 px keeps very large scales from producing sub-pixel cells.
        var cellW = if (isScaleValid) (imgW.toDouble() * CELL_METERS / scaleX!!).toFloat() else FALLBACK_CELL_PX
        if (cellW < 1f) cellW = 1f
        // For a top view at uniform scale, cells are square and scaleY is ignored.
        val uniform = isScaleValid && isUniformScaleTopView(imgW, scaleX!!)
        var cellH = if (uniform) cellW
            else if (scaleY != null && scaleY > 0) (imgH.toDouble() * CELL_METERS / scaleY).toFloat()
            else FALLBACK_CELL_PX
        if (cellH < 1f) cellH = 1f
        // Partial cells at the right and bottom edges count as full columns and rows: 4050 px at
        // 100 px per cell gives 41 columns.
        val cols = max(1, ceil(imgW / cellW).toInt())
        val rows = max(1, ceil(imgH / cellH).toInt())

        val quad = floatArrayOf(d.x1, d.y1, d.x2, d.y1, d.x2, d.y2, d.x1, d.y2)
        val contours = if (d.masks.isEmpty()) listOf(quad) else d.masks
        val isCrack = isCrackClass(d.classId)
        // When every contour is made of box corners, no threshold applies. Otherwise cracks need
        // 10% coverage and other classes 30%.
        val minRatio = if (!d.hasRealMask) 0f else if (isCrack) GRID_MIN_MASK_RATIO_CRACK else GRID_MIN_MASK_RATIO
        val samples = if (isCrack) COVERAGE_SAMPLES_CRACK else COVERAGE_SAMPLES

        val occupied = occupy(contours, cellW, cellH, cols, rows, imgW, imgH, minRatio, samples)
        // 零格回退：不设覆盖率门限重算
        val occ = if (occupied.any { it }) occupied else occupy(contours, cellW, cellH, cols, rows, imgW, imgH, 0f, samples)
        return GridMetrics(cellW, cellH, cols, rows, occ)
    }

    private fun isCrackClass(classId: Int): Boolean = classId in CRACK_CLASS_IDS

    /** 图宽是否与 `scaleX * 1000` 按 1、2、4… 倍缩小后的某一档吻合（容差 2%）。 */
    private fun isUniformScaleTopView(imgW: Int, scaleX: Double): Boolean {
        // For example, scaleX 4.0 gives 4000, so widths 4000, 2000, 1000, 500 and 250 are tested.
        // An image 1980 px wide passes at the second step because |2000 − 1980| / 2000 = 0.01 ≤
        // 0.02.
        val ppm = scaleX * PIXELS_PER_METER
        if (ppm <= 0.0) return false
        var m = 1.0
        repeat(TOP_VIEW_SCALE_STEPS) {
            val w = ppm / m
            if (imgW > 0 && abs(w - imgW) / w <= TOP_VIEW_WIDTH_TOLERANCE) return true
            m *= 2
        }
        return false
    }

    /** 轮廓占用的网格：按轮廓外接框限定格子范围，逐格判断多边形与格子相交，并按需检查覆盖率。 */
    private fun occupy(contours: List<FloatArray>, cellW: Float, cellH: Float, cols: Int, rows: Int,
                       imgW: Int, imgH: Int, minRatio: Float, samples: Int): BooleanArray {
        // Cells are stored row-major (index = row × cols + column), the same layout GridMetrics
        // uses.
        val occupied = BooleanArray(cols * rows)
        for (poly in contours) {
            if (poly.size < 6) continue
            var maxX = -Float.MAX_VALUE
            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            var i = 0
            while (i + 1 < poly.size) {
                val x = poly[i]
                val y = poly[i + 1]
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
                i += 2
            }
            // 完全落在图像外的轮廓跳过
            if (maxX < 0f || maxY < 0f) continue
            val w = imgW.toFloat()
            val h = imgH.toFloat()
            if (minX > w || minY > h) continue
            // The contour's bounding box becomes a clamped cell range. Each candidate cell is then
            // tested against the polygon itself, so parts outside the image mark nothing.
            val c0 = floor(minX / cellW).toInt().coerceIn(0, cols - 1)
            val c1 = floor(maxX / cellW).toInt().coerceIn(0, cols - 1)
            val r0 = floor(minY / cellH).toInt().coerceIn(0, rows - 1)
            val r1 = floor(maxY / cellH).toInt().coerceIn(0, rows - 1)
            for (r in r0..r1) {
                val top = r * cellH
                // Edge cells are cut at the image border, so intersection and coverage are checked
                // only inside the image.
                val bottom = min(h, top + cellH)
                for (c in c0..c1) {
                    val idx = r * cols + c
                    // Cells already marked by an earlier contour are not tested again.
                    if (occupied[idx]) continue
                    val left = c * cellW
                    val right = min(w, left + cellW)
                    if (right <= left || bottom <= top) continue
                    if (!polygonIntersectsRect(poly, left, top, right, bottom)) continue
                    // Coverage counts samples inside any contour of the instance, not only the
                    // current one, so several mask pieces can together fill a cell.
                    if (minRatio > 0f && coverageRatio(contours, left, top, right, bottom, samples) < minRatio) continue
                    occupied[idx] = true
                }
            }
        }
        return occupied
    }

    /** 在格子内取 samples×samples 个采样点，返回落在任一轮廓内的比例。 */
    private fun coverageRatio(contours: List<FloatArray>, left: Float, top: Float, right: Float, bottom: Float, samples: Int): Float {
        // Samples sit at the centres of a samples × samples sub-grid. With 5 samples, x is taken
        // at 0.1, 0.3, 0.5, 0.7 and 0.9 of the cell width.
        val total = samples * samples
        var hits = 0
        for (iy in 0 until samples) {
            val y = (iy + 0.5f) * (bottom - top) / samples + top
            for (ix in 0 until samples) {
                val x = (ix + 0.5f) * (right - left) / samples + left
                if (contours.any { pointInPolygon(x, y, it) }) hits++
            }
        }
        return hits.toFloat() / total
    }

    /** 射线法判断点是否在多边形内（顶点按 x,y 交替存放）。 */
    private fun pointInPolygon(x: Float, y: Float, poly: FloatArray): Boolean {
        val n = poly.size / 2
        var j = n - 1
        var inside = false
        for (i in 0 until n) {
            val xi = poly[i * 2]
            val yi = poly[i * 2 + 1]
            val xj = poly[j * 2]
            val yj = poly[j * 2 + 1]
            // An edge flips the result when it straddles the horizontal line through the point and
            // crosses it to the right of the point. The straddle test also ensures yj − yi is
            // non-zero in the division.
            if ((yi > y) != (yj > y) && x < (y - yi) * (xj - xi) / (yj - yi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    /** 多边形与矩形是否相交：有顶点落在矩形内、矩形角点在多边形内，或边相交。 */
    private fun polygonIntersectsRect(poly: FloatArray, left: Float, top: Float, right: Float, bottom: Float): Boolean {
        val n = poly.size / 2
        // Fewer than three vertices encloses no area, so the result is false.
        if (n < 3) return false
        for (i in 0 until n) {
            val x = poly[i * 2]
            val y = poly[i * 2 + 1]
            if (left <= x && x <= right && top <= y && y <= bottom) return true
        }
        // This covers a cell lying wholly inside the polygon, where no vertex falls in the cell
        // and no edges cross. One corner is enough for that case.
        if (pointInPolygon(left, top, poly)) return true
        val rect = floatArrayOf(left, top, right, top, right, bottom, left, bottom)
        for (i in 0 until n) {
            val ni = (i + 1) % n
            for (k in 0 until 4) {
                val nk = (k + 1) % 4
                if (segmentsIntersect(poly[i * 2], poly[i * 2 + 1], poly[ni * 2], poly[ni * 2 + 1],
                        rect[k * 2], rect[k * 2 + 1], rect[nk * 2], rect[nk * 2 + 1])) {
                    return true
                }
            }
        }
        return false
    }

    /** 两多边形是否相交：边相交，或一方首顶点在另一方内。 */
    private fun polygonsIntersect(a: FloatArray, b: FloatArray): Boolean {
        val na = a.size / 2
        val nb = b.size / 2
        if (na < 3 || nb < 3) return false
        for (i in 0 until na) {
            val ni = (i + 1) % na
            for (k in 0 until nb) {
                val nk = (k + 1) % nb
                if (segmentsIntersect(a[i * 2], a[i * 2 + 1], a[ni * 2], a[ni * 2 + 1],
                        b[k * 2], b[k * 2 + 1], b[nk * 2], b[nk * 2 + 1])) {
                    return true
                }
            }
        }
        // When no edges cross, the polygons are either disjoint or one contains the other, and
        // testing one vertex of each tells which.
        return pointInPolygon(a[0], a[1], b) || pointInPolygon(b[0], b[1], a)
    }

    /** 线段 AB 与 CD 是否相交（含端点共线接触）。 */
    private fun segmentsIntersect(ax: Float, ay: Float, bx: Float, by: Float,
                                  cx: Float, cy: Float, dx: Float, dy: Float): Boolean {
        val d1 = cross(ax, ay, bx, by, cx, cy)
        val d2 = cross(ax, ay, bx, by, dx, dy)
        val d3 = cross(cx, cy, dx, dy, ax, ay)
        val d4 = cross(cx, cy, dx, dy, bx, by)
        // This is a proper crossing: each segment's endpoints lie strictly on opposite sides of
        // the other segment.
        if ((d1 > 0f && d2 < 0f || d1 < 0f && d2 > 0f) && (d3 > 0f && d4 < 0f || d3 < 0f && d4 > 0f)) {
            return true
        }
        // Otherwise the segments meet only if an endpoint lies on the other segment, which covers
        // touching and collinear overlap.
        return onSegment(ax, ay, bx, by, cx, cy) || onSegment(ax, ay, bx, by, dx, dy) ||
            onSegment(cx, cy, dx, dy, ax, ay) || onSegment(cx, cy, dx, dy, bx, by)
    }

    /** 点 P 是否在线段 AB 上。 */
    private fun onSegment(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Boolean {
        // A zero cross product means the points are collinear. The range checks then confirm that
        // P lies between A and B.
        if (cross(ax, ay, bx, by, px, py) == 0f) {
            if (px <= max(ax, bx) && min(ax, bx) <= px) {
                if (py <= max(ay, by) && min(ay, by) <= py) {
                    return true
                }
            }
        }
        return false
    }

    /** 向量 AB 与 AP 的叉积。 */
    private fun cross(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Float =
        (py - ay) * (bx - ax) - (px - ax) * (by - ay)

    /** 网格尺寸与占用标记（按行优先排列）。 */
    class GridMetrics(val cellW: Float, val cellH: Float, val cols: Int, val rows: Int, val occupied: BooleanArray) {
        // Counted once, when the grid is built.
        val cellCount: Int = occupied.count { it }
        // Returns row-major indices. With 10 columns, row 2 column 3 is index 23.
        fun occupiedIndices(): List<Int> = occupied.indices.filter { occupied[it] }
    }

    /** 合并后的病害实例。 */
    class DamageInstance(val classId: Int, val conf: Float, val x1: Float, val y1: Float, val x2: Float, val y2: Float, val masks: List<FloatArray>, val hasRealMask: Boolean)

    /** 解码结果：bmp 为 null 时 error 为失败原因。 */
    class DecodedItem(val index: Int, val path: String, val startedAtMs: Long, val bmp: Bitmap?, val error: Throwable?)

    /** 解码队列结束标记。 */
    object DecodePoison

    /** 单图失败结果。 */
    private fun failureOutcome(path: String): Map<String, Any?> = mapOf(
        "fileName" to File(path).name, "width" to 0, "height" to 0,
        "damaged" to false, "damageCount" to 0, "boxes" to emptyList<Any>(), "cellCounts" to emptyList<Any>(), "annotatedPath" to null,
    )

    /** 通过 YoloModelHolder 获取模型实例并设置批量检测阈值；失败返回 null。 */
    private fun loadWithConfig(context: Context, config: DetectorConfig): DamageDetector? {
        // The thresholds are applied to whatever instance the holder returns, on each load
        // attempt.
        val det = YoloModelHolder.getOrLoad(context, config) ?: return null
        det.scoreThreshold = DEFAULT_CONF_THRESHOLD
        det.iouThreshold = DEFAULT_IOU_THRESHOLD
        det.maxDetections = DEFAULT_MAX_DETECTIONS
        return det
    }

    /** 检查 assets 中模型 param/bin 文件是否可打开，全部可用时返回 true。 */
    private fun checkModelAssets(context: Context, config: DetectorConfig): Boolean {
        var ok = true
        val paths = listOf("models/damage_v5.ncnn.param", "models/damage_v5.ncnn.bin")
        for (p in paths) {
            // Both files are always checked, so each missing one is logged. available() is used
            // here only for the log line.
            try { context.assets.open(p).use { Log.i(TAG, "asset ok | path=$p | size=${it.available()}B") } }
            catch (t: Throwable) {
                Log.e(TAG, "asset MISSING | path=$p | ${t.javaClass.simpleName}: ${t.message}")
                ok = false
            }
        }
        return ok
    }

}
