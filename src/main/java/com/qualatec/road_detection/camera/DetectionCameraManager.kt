/*
 * Runs the back camera through camera2 on its own thread: init opens it and chooses the preview
 * and capture sizes, the preview feeds a texture plus a YUV reader whose frames go to the front
 * inference and, when enabled, to the peer preview stream as JPEG, and a still capture writes a
 * JPEG file that CaptureImageCompressor shrinks. Every result reaches its callback on the main
 * thread: the value on success, a message string on failure.
 */
package com.qualatec.road_detection.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.Surface
import com.qualatec.road_detection.image.CaptureImageCompressor
import com.qualatec.road_detection.inference.YoloInferenceController
import io.flutter.Log
import java.io.File
import java.util.concurrent.Executors

/**
 * Public entry points post onto cameraThread, so the device, session and readers are used from
 * that single thread. setPeerPreviewStreamEnabled is the exception: it writes its field directly
 * on the caller's thread.
 */
class DetectionCameraManager(private val context: Context) {
    /** One still capture in flight: its reply, target file and attempts. */
    class CaptureToken(
        val callback: (Any?) -> Any?,
        val filePath: String,
        val sensorSnapshot: Map<String, Any?>?,
    ) {
        /**
         * This stays null unless something sets it during the capture, and the result then carries
         * null.
         */
        @Volatile var stillCaptureCompletedMs: Long? = null
        /**
         * The first of success, failure or timeout to reach finishToken sets this. Every later one
         * returns without replying.
         */
        @Volatile var finished = false
        /**
         * retryCapture counts attempts here, and checkCaptureTimeout compares the count to
         * MAX_CAPTURE_ATTEMPTS.
         */
        var attempts = 0
    }

    /**
     * The thread starts on construction, so posts can be made right away.
     */
    private val cameraThread = HandlerThread("DetectionCamera").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * File writing and recompression run here, off the camera thread, so preview frames keep being
     * handled during a capture.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    internal var inference: YoloInferenceController? = null
    /**
     * A non-null callback turns on JPEG encoding for every preview frame. A null one skips that
     * work.
     */
    private var peerPreviewCallback: ((ByteArray) -> Unit)? = null

    private var cameraId: String? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var previewReader: ImageReader? = null
    private var captureReader: ImageReader? = null
    /**
     * Both sizes hold the first preset until openCamera picks real ones.
     */
    private var previewSize = PREVIEW_SIZES[0]
    private var captureSize = CAPTURE_SIZES[0]
    private var sensorOrientation = 0
    private var previewing = false
    private var torchOn = false
    /**
     * 0 means automatic exposure. A positive n gives an exposure of 1/n second.
     */
    private var shutterDenominator = 0
    /**
     * At most one still capture is pending at a time. capture sets this and finishToken clears it.
     */
    private var pendingToken: CaptureToken? = null

    /**
     * init, start, stop and release each post a DetectionCameraManagerTask with their own code, so
     * they run on the camera thread in call order.
     */
    fun initCamera(callback: (Any?) -> Any?) {
        cameraHandler.post(DetectionCameraManagerTask(2, callback, this))
    }

    fun startPreview(callback: (Any?) -> Any?) {
        cameraHandler.post(DetectionCameraManagerTask(0, callback, this))
    }

    fun stopPreview(callback: (Any?) -> Any?) {
        cameraHandler.post(DetectionCameraManagerTask(1, callback, this))
    }

    fun release(callback: (Any?) -> Any?) {
        cameraHandler.post(DetectionCameraManagerTask(3, callback, this))
    }

    /**
     * Torch and shutter changes are posted in the same queue, so they are applied in order with
     * the lifecycle tasks.
     */
    fun setTorch(on: Boolean) {
        cameraHandler.post(com.qualatec.road_detection.ViewCameraTask(this, on, 1))
    }

    fun setShutterDenominator(denominator: Int) {
        cameraHandler.post(com.qualatec.road_detection.ViewIntTask(this, denominator, 1))
    }

    /** Takes a still photo; the callback gets a NativeCaptureResult or a message. */
    fun capture(callback: (Any?) -> Any?, sensorSnapshot: Map<String, Any?>?) {
        // Both checks read camera-thread state, which is why they run inside this post and not on
        // the caller's thread.
        cameraHandler.post {
            when {
                // A second capture during a pending one gets a message through CameraTaskRunnable
                // and leaves the pending token alone.
                pendingToken != null -> mainHandler.post(CameraTaskRunnable(callback, 0))
                !previewing -> mainHandler.post(CameraTaskRunnable(callback, 1))
                else -> {
                    // When external storage gives null, the internal files directory is used.
                    // mkdirs creates "captures" if it is missing.
                    val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "captures").apply { mkdirs() }
                    val token = CaptureToken(callback, File(dir, "capture_${System.currentTimeMillis()}.jpg").path, sensorSnapshot)
                    pendingToken = token
                    // startedMs is taken once here and kept through the retry, so a timeout
                    // message reports the time across both attempts.
                    retryCapture(this, token, System.currentTimeMillis())
                }
            }
        }
    }

    fun setPeerPreviewStreamEnabled(enabled: Boolean, callback: ((ByteArray) -> Unit)?) {
        // Disabling drops the callback whatever is passed in.
        peerPreviewCallback = if (enabled) callback else null
    }

    /**
     * This posts to the camera thread, so any thread may call it.
     */
    internal fun failCaptureToken(token: CaptureToken, message: String) {
        cameraHandler.post(CaptureResultTask(this, token, message, 0))
    }

    /**
     * This runs on the camera thread. pendingToken is cleared only if it is still this token, so a
     * late answer for an old token cannot clear a newer capture.
     */
    private fun finishToken(token: CaptureToken, value: Any) {
        if (token.finished) return
        token.finished = true
        if (pendingToken === token) pendingToken = null
        // The callback always runs on the main thread.
        mainHandler.post { token.callback.invoke(value) }
    }

    /**
     * This is null until initCamera has chosen a cameraId.
     */
    private fun characteristics(): CameraCharacteristics? =
        cameraId?.let { (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).getCameraCharacteristics(it) }

    /** The first preset the camera offers, else its largest size, else the first preset. */
    private fun chooseSize(format: Int, presets: Int, kind: Int, fallback: Size): Size {
        // If characteristics or the stream map is missing, sizes is empty.
        val sizes = characteristics()?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(format)?.toList().orEmpty()
        // Presets are tried in preset order, not in the order the camera lists them. For example,
        // a camera offering 1920x1080 and 640x480 but not 1280x720 misses at i=0 and picks
        // 1920x1080 at i=1.
        for (i in 0 until presets) {
            val match = PreviewSizeFunction(this, i, kind)
            sizes.firstOrNull { match.invoke(it) == true }?.let { return it }
        }
        // With no sizes at all, the fallback preset is returned.
        return sizes.sortedWith(BestSizeThenByDescendingComparator<Size>(compareBy { 0 })).firstOrNull() ?: fallback
    }

    /**
     * This returns null before a device is open, so refreshRepeating does nothing then.
     */
    private fun repeatingRequest(): CaptureRequest? {
        val device = device ?: return null
        return device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            surfaceTexture?.let { addTarget(Surface(it)) }
            previewReader?.let { addTarget(it.surface) }
            applySettings(this)
        }.build()
    }

    /**
     * The same settings go into both the preview and the still requests, so a photo uses the torch
     * and exposure shown in the preview.
     */
    private fun applySettings(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.FLASH_MODE, if (torchOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        if (shutterDenominator > 0) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            // Exposure time is in nanoseconds with integer division. A denominator of 250 gives
            // 4,000,000 ns (4 ms), and 3 gives 333,333,333.
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1_000_000_000L / shutterDenominator)
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        }
    }

    private fun refreshRepeating() {
        val request = repeatingRequest() ?: return
        // Before the session exists or while not previewing, a settings change only updates the
        // fields. They take effect when onConfigured calls this.
        if (previewing) session?.setRepeatingRequest(request, PreviewFrameCallback(), cameraHandler)
    }

    companion object {
        private const val TAG = "DetectionCamera"
        private const val CAPTURE_TIMEOUT_MS = 3_000L
        private const val MAX_CAPTURE_ATTEMPTS = 2
        private val PREVIEW_SIZES = arrayOf(Size(1280, 720), Size(1920, 1080), Size(640, 480))
        private val CAPTURE_SIZES = arrayOf(Size(4000, 3000), Size(3840, 2160), Size(1920, 1080))
        /**
         * This is shared by all managers and rises on every init result, including a repeated init
         * on an open device.
         */
        private var nextTextureId = 0L

        /**
         * index must be below the preset array's size, or the lookup throws.
         */
        @JvmStatic
        fun matchPreviewSize(manager: DetectionCameraManager, index: Int, size: Size): Boolean =
            size == PREVIEW_SIZES[index]

        @JvmStatic
        fun matchCaptureSize(manager: DetectionCameraManager, index: Int, size: Size): Boolean =
            size == CAPTURE_SIZES[index]

        @JvmStatic
        @SuppressLint("MissingPermission")
        fun initCameraTask(callback: (Any?) -> Any?, manager: DetectionCameraManager) = with(manager) {
            val onResult = CameraResultFunction(0, callback, this)
            val onError = CameraResultFunction(1, callback, this)
            // If the camera is already open, a fresh init result, with a new texture id, is
            // replied without reopening.
            if (device != null) {
                onResult.invoke(initResult())
                return@with
            }
            try {
                val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // The first back-facing camera is preferred, otherwise the first camera listed.
                // With no cameras, an error is sent.
                val id = cameras.cameraIdList.firstOrNull {
                    cameras.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                } ?: cameras.cameraIdList.firstOrNull()
                if (id == null) {
                    onError.invoke("No camera available")
                    return@with
                }
                cameraId = id
                // Opening is asynchronous, and its callbacks arrive on cameraHandler.
                cameras.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        device = camera
                        // Sizes, the texture and the readers are set up before the init result is
                        // sent, so the reported preview size is the chosen one.
                        openCamera(manager)
                        onResult.invoke(initResult())
                    }

                    // A disconnect closes the camera but sends no reply.
                    override fun onDisconnected(camera: CameraDevice) {
                        closeCamera(manager)
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        // An error closes the camera and replies with its code. If the init
                        // already succeeded, the caller's once-only wrapper drops that reply.
                        closeCamera(manager)
                        onError.invoke("Camera error: $error")
                    }
                }, cameraHandler)
            } catch (e: Exception) {
                onError.invoke(e.message ?: "Camera init failed")
            }
        }

        /** Sets up the sizes, the texture and the two readers of an opened camera. */
        @JvmStatic
        fun openCamera(manager: DetectionCameraManager) = with(manager) {
            // The second-to-last argument is 0 for the preview presets and 1 for the capture
            // presets.
            previewSize = chooseSize(ImageFormat.YUV_420_888, PREVIEW_SIZES.size, 0, PREVIEW_SIZES[0])
            captureSize = chooseSize(ImageFormat.JPEG, CAPTURE_SIZES.size, 1, CAPTURE_SIZES[0])
            sensorOrientation = characteristics()?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            surfaceTexture = SurfaceTexture(false).apply {
                setDefaultBufferSize(previewSize.width, previewSize.height)
                setOnFrameAvailableListener(FrameAvailableListener(manager, 0), cameraHandler)
            }
            // Each reader holds two images. The listeners run on cameraHandler, and preview frames
            // are taken with acquireLatestImage, which skips backlog.
            previewReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener(ImageAvailableListener(manager, 0), cameraHandler)
            }
            captureReader = ImageReader.newInstance(captureSize.width, captureSize.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener(ImageAvailableListener(manager, 1), cameraHandler)
            }
        }

        private fun DetectionCameraManager.initResult(): CameraInitResult {
            // LENS_INTRINSIC_CALIBRATION starts with fx, fy, cx, cy. Intrinsics are null when the
            // key is missing or holds fewer than four values.
            val calibration = characteristics()?.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)
            val intrinsics = calibration?.takeIf { it.size >= 4 }?.let {
                CameraLensIntrinsics(it[0].toDouble(), it[1].toDouble(), it[2].toDouble(), it[3].toDouble())
            }
            return CameraInitResult(nextTextureId++, previewSize.width, previewSize.height, sensorOrientation, intrinsics)
        }

        @JvmStatic
        fun onCameraInitResult(manager: DetectionCameraManager, callback: (Any?) -> Any?, result: CameraInitResult): Any? {
            manager.mainHandler.post { callback(result) }
            return null
        }

        @JvmStatic
        fun onCameraInitError(manager: DetectionCameraManager, callback: (Any?) -> Any?, message: String): Any? {
            Log.w(TAG, "camera init failed: $message")
            manager.mainHandler.post { callback(message) }
            return null
        }

        @JvmStatic
        fun startPreviewTask(callback: (Any?) -> Any?, manager: DetectionCameraManager) = with(manager) {
            // Starting without an open device replies "Camera not initialized" through
            // CameraCallbackTask.
            if (device == null) {
                mainHandler.post(CameraCallbackTask(callback, 1, "Camera not initialized"))
                return@with
            }
            // true is replied once the session is requested, before it is configured, so it does
            // not prove frames are flowing.
            startPreview(manager)
            mainHandler.post { callback.invoke(true) }
        }

        @JvmStatic
        fun stopPreviewTask(callback: (Any?) -> Any?, manager: DetectionCameraManager) = with(manager) {
            // Stopping when no preview is running answers through the same CameraTaskRunnable mode
            // that capture uses when the preview is not running.
            if (!previewing) {
                mainHandler.post(CameraTaskRunnable(callback, 1))
                return@with
            }
            stopPreview(manager)
            mainHandler.post { callback.invoke(true) }
        }

        @JvmStatic
        fun releaseCameraTask(callback: (Any?) -> Any?, manager: DetectionCameraManager) = with(manager) {
            releaseResources(manager)
            mainHandler.post { callback.invoke(true) }
        }

        @JvmStatic
        fun runCameraTask(manager: DetectionCameraManager, start: Boolean, callback: (Any?) -> Any?) {
            if (start) manager.startPreview(callback) else manager.stopPreview(callback)
        }

        /** Opens a session on the texture and both readers and starts the repeating request. */
        @JvmStatic
        fun startPreview(manager: DetectionCameraManager) = with(manager) {
            val device = device ?: return@with
            // The capture reader's surface joins the session so still captures can reuse it
            // without reconfiguring.
            val surfaces = listOfNotNull(surfaceTexture?.let { Surface(it) }, previewReader?.surface, captureReader?.surface)
            @Suppress("DEPRECATION")
            device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(configured: CameraCaptureSession) {
                    session = configured
                    refreshRepeating()
                }

                // A failed configure only logs. previewing stays true with a null session, so a
                // later capture fails with "Preview not running".
                override fun onConfigureFailed(configured: CameraCaptureSession) {
                    Log.w(TAG, "preview session configure failed")
                }
            }, cameraHandler)
            // This is set at once, before onConfigured, so capture may run while session is still
            // null.
            previewing = true
        }

        @JvmStatic
        fun stopPreview(manager: DetectionCameraManager) = with(manager) {
            // previewing is cleared first, so refreshRepeating stops sending requests. runCatching
            // absorbs a stopRepeating that throws on a closed session.
            previewing = false
            runCatching { session?.stopRepeating() }
            session?.close()
            session = null
            // A pending capture is failed through a posted task with "Preview stopped".
            pendingToken?.let { failCaptureToken(it, "Preview stopped") }
        }

        @JvmStatic
        fun closeCamera(manager: DetectionCameraManager) = with(manager) {
            // The preview is stopped first so the session and pending capture are dealt with
            // before the device closes.
            stopPreview(manager)
            device?.close()
            device = null
        }

        @JvmStatic
        fun releaseResources(manager: DetectionCameraManager) = with(manager) {
            closeCamera(manager)
            previewReader?.close()
            captureReader?.close()
            surfaceTexture?.release()
            previewReader = null
            captureReader = null
            surfaceTexture = null
            // The peer stream callback is cleared too, so after a fresh init it must be enabled
            // again.
            peerPreviewCallback = null
        }

        @JvmStatic
        fun applyTorch(manager: DetectionCameraManager, on: Boolean) = with(manager) {
            torchOn = on
            refreshRepeating()
        }

        @JvmStatic
        fun applyShutterDenominator(manager: DetectionCameraManager, denominator: Int) = with(manager) {
            // A negative value becomes 0, which means automatic exposure.
            shutterDenominator = denominator.coerceAtLeast(0)
            refreshRepeating()
        }

        /** The texture's frames are shown by Flutter; the manager itself has nothing to do. */
        @JvmStatic
        fun onPreviewFrameAvailable(manager: DetectionCameraManager, texture: SurfaceTexture) {}

        @JvmStatic
        fun onSecondaryFrameAvailable(manager: DetectionCameraManager, texture: SurfaceTexture) {}

        /** A preview frame goes to the front inference as NV21 and to the peer stream as JPEG. */
        @JvmStatic
        fun onPreviewImageAvailable(manager: DetectionCameraManager, reader: ImageReader) = with(manager) {
            val image = reader.acquireLatestImage() ?: return@with
            try {
                val yolo = inference
                // NV21 conversion runs only when the inference asks for a frame, which saves the
                // work on skipped frames.
                if (yolo != null && yolo.shouldExtractFrame()) {
                    PreviewFrameEncoder.encodeYuv420ToNv21(image)?.let { yolo.onNv21Frame(it, image.width, image.height, sensorOrientation) }
                }
                if (peerPreviewCallback != null) {
                    PreviewFrameEncoder.encodeYuv420ToJpeg(image)?.let { handleFrameBytes(manager, it) }
                }
            } finally {
                // The image is closed in finally because the reader holds only two. Without
                // closing, no further frames would arrive.
                image.close()
            }
        }

        @JvmStatic
        fun handleFrameBytes(manager: DetectionCameraManager, jpeg: ByteArray) {
            manager.peerPreviewCallback?.invoke(jpeg)
        }

        @JvmStatic
        fun onCaptureImageAvailable(manager: DetectionCameraManager, reader: ImageReader) = with(manager) {
            val image = reader.acquireLatestImage() ?: return@with
            val bytes = try {
                // The JPEG bytes are copied out of plane 0 before close, since the buffer is
                // invalid afterwards.
                val buffer = image.planes[0].buffer
                ByteArray(buffer.remaining()).also { buffer.get(it) }
            } finally {
                image.close()
            }
            // An image with no pending capture is read and thrown away.
            val token = pendingToken ?: return@with
            ioExecutor.execute(CaptureResultTask(manager, bytes, token))
        }

        /** Writes the JPEG, shrinks it in place and answers with the file. */
        @JvmStatic
        fun completeCaptureWithBytes(manager: DetectionCameraManager, jpeg: ByteArray, token: CaptureToken) {
            try {
                // The write and the in-place recompression both run on ioExecutor. The file on
                // disk is the recompressed one.
                File(token.filePath).writeBytes(jpeg)
                CaptureImageCompressor.recompressInPlace(token.filePath)
                // Success and failure are posted back to the camera thread so finishToken and
                // pendingToken stay on that thread.
                manager.cameraHandler.post(CameraCallbackTask(token, 0, manager))
            } catch (e: Exception) {
                manager.cameraHandler.post(CaptureResultTask(manager, token, e, 1))
            }
        }

        @JvmStatic
        fun completeCapture(token: CaptureToken, manager: DetectionCameraManager) {
            manager.finishToken(token, NativeCaptureResult(token.filePath, token.sensorSnapshot, token.stillCaptureCompletedMs))
        }

        @JvmStatic
        fun failCapture(manager: DetectionCameraManager, token: CaptureToken, message: String) {
            Log.w(TAG, "capture failed: $message")
            manager.finishToken(token, message)
        }

        @JvmStatic
        fun failCaptureWithException(manager: DetectionCameraManager, token: CaptureToken, e: Exception) {
            failCapture(manager, token, e.message ?: e.javaClass.simpleName)
        }

        /** Sends the still request and arms the timeout for this attempt. */
        @JvmStatic
        fun retryCapture(manager: DetectionCameraManager, token: CaptureToken, startedMs: Long) = with(manager) {
            // A token already answered is not sent again.
            if (token.finished) return@with
            token.attempts++
            try {
                // A missing session throws, and the catch below turns that into a capture failure.
                val session = session ?: throw IllegalStateException("Preview not running")
                val request = device!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(captureReader!!.surface)
                    set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation)
                    applySettings(this)
                }.build()
                session.capture(request, StillCaptureCallback(token, manager), cameraHandler)
                // A timeout check is queued for every attempt. Checks that run after the token has
                // finished return at once.
                cameraHandler.postDelayed(CaptureTokenTask(manager, token, startedMs, 0), CAPTURE_TIMEOUT_MS)
            } catch (e: Exception) {
                failCaptureWithException(manager, token, e)
            }
        }

        /** With no image by the timeout, tries once more, then gives up. */
        @JvmStatic
        fun checkCaptureTimeout(manager: DetectionCameraManager, token: CaptureToken, startedMs: Long) {
            if (token.finished) return
            // If the first attempt starts at t=0, the check at 3000 ms queues a second attempt
            // (attempts becomes 2). The check at about 6000 ms finds 2 not below 2 and fails with
            // "Capture timed out after" about 6000ms.
            if (token.attempts < MAX_CAPTURE_ATTEMPTS) {
                // The new attempt task is queued with the same startedMs, so the elapsed time
                // keeps counting from the first request.
                manager.cameraHandler.post(CaptureTokenTask(manager, token, startedMs, 1))
            } else {
                failCapture(manager, token, "Capture timed out after ${System.currentTimeMillis() - startedMs}ms")
            }
        }

        @JvmStatic
        fun deliverCaptureInProgress(callback: (Any?) -> Any?) {
            callback.invoke("Capture already in progress")
        }

        @JvmStatic
        fun deliverPreviewNotRunning(callback: (Any?) -> Any?) {
            callback.invoke("Preview not running")
        }

        @JvmStatic
        fun deliverError(callback: (Any?) -> Any?, message: String) {
            callback.invoke(message)
        }
    }
}
