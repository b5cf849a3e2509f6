/*
 * Reads one camera's static characteristics once, at construction, into public fields, and later
 * derives a preview size and a mapping for face coordinates on request. The init block fills the
 * JPEG size, frame-rate range, focus, flash, facing and face-detection data. setBestPreviewSize
 * relies on previewSizes and sensorRect from init and must run before bestPreviewSize is read.
 * setFaceMatrix rebuilds faceMatrix from sensorOrientation, type and sensorRect, turning points in
 * sensor space into preview coordinates.
 */
package com.calnelia.selfiecam

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size

/**
 * Contains attributes and configurations about the device camera.
 */
class Camera(cameraCharacteristics: CameraCharacteristics) {

    /**
     * Candidate sizes for setBestPreviewSize. It is assigned only when the stream map lists
     * YUV_420_888, so reading it otherwise throws.
     */
    private lateinit var previewSizes: Array<Size>

    /**
     * Largest JPEG output by pixel area. It is set only when the stream map lists JPEG.
     */
    lateinit var jpegImageSize: Size
    lateinit var bestPreviewFps: Range<Int>
    lateinit var bestPreviewSize: Size

    var sensorOrientation = 0
    var sensorRect: Rect? = null
    lateinit var id: String

    private lateinit var opticalZoomLevel: FloatArray
    var maxDigitalZoom = 0f

    var maxRegionAe = 0
    var maxRegionAf = 0

    var hasFlash: Boolean = false
    var hasAutoFocus: Boolean = false

    var type: Int = 0
    /**
     * True when the scene modes include FACE_PRIORITY. It is also false when the scene-mode list
     * is absent, because find is reached through a safe call.
     */
    val faceSceneMode: Boolean
    val faceModes: IntArray

    val faceMatrix: Matrix = Matrix()
    var hardwareLevel = 0

    init {
        val map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        if (map != null) {
            // Every format is scanned, so JPEG sizes are recorded whether JPEG is listed before or
            // after YUV_420_888.
            for (format in map.outputFormats) {
                // Preview sizes come from YUV_420_888
                if (format == ImageFormat.YUV_420_888) {
                    previewSizes = map.getOutputSizes(format)
                    continue
                }

                if (format == ImageFormat.JPEG)
                    setJpegBiggestSize(map.getOutputSizes(format))
            }
        }

        // Each !! here throws during construction if the device does not report that key.
        sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        opticalZoomLevel = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!!
        maxDigitalZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)!!
        maxRegionAe = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)!!
        maxRegionAf = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)!!

        hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!

        setBestPreviewFps(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)!!)
        setHasAutoFocus(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)!!)

        // If the lens faces neither front nor back, type keeps its initial value.
        if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            type = CameraCharacteristics.LENS_FACING_FRONT
        } else if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
            type = CameraCharacteristics.LENS_FACING_BACK
        }

        val faceSupport: Int? = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)?.find { it == CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY }

        faceSceneMode = faceSupport != null
        faceModes = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)!!
        hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
    }

    /**
     * The target and the candidates are compared regardless of orientation, smaller side to
     * smaller side and larger side to larger side. A 1080x1920 target therefore accepts 1920x1080.
     */
    fun setBestPreviewSize(width: Float, height: Float) {
        // Try to find a size that matches the sensor aspect ratio and size
        val ratioSensor = maxOf(sensorRect!!.width(), sensorRect!!.height()).toFloat() / minOf(sensorRect!!.width(), sensorRect!!.height()).toFloat()
        var bestSize = Size(0, 0)

        for (psize in previewSizes) {
            val previewMinDim = minOf(psize.width, psize.height).toFloat()
            val previewMaxDim = maxOf(psize.width, psize.height).toFloat()

            val bestMinDim = minOf(bestSize.width, bestSize.height).toFloat()
            val bestMaxDim = maxOf(bestSize.width, bestSize.height).toFloat()

            val sizeMinDim = minOf(width, height)
            val sizeMaxDim = maxOf(width, height)

            if (previewMinDim > sizeMinDim || previewMaxDim > sizeMaxDim) continue
            // A candidate replaces the current best only if it is larger in at least one
            // dimension.
            if (previewMinDim <= bestMinDim && previewMaxDim <= bestMaxDim) continue
            // This is exact float equality. A 4000x3000 sensor and a 1440x1080 size both divide to
            // 1.3333334f and match, while 1920x1080 (1.7777778f) is skipped.
            if (previewMaxDim / previewMinDim != ratioSensor) continue

            bestSize = psize
        }

        // Reached when no size fits with the sensor's ratio. If no size fits at all,
        // bestPreviewSize stays 0x0.
        if (bestSize.width == 0 || bestSize.height == 0) {
            // Otherwise take the largest size that fits, whatever its ratio
            for (psize in previewSizes) {
                if (minOf(psize.width, psize.height) > minOf(width, height) || maxOf(psize.width, psize.height) > maxOf(width, height))
                    continue
                if (psize.width * psize.height > bestSize.width * bestSize.height)
                    bestSize = psize
            }
        }

        bestPreviewSize = bestSize
    }

    /**
     * screenHeight comes before screenWidth. Each post call applies after the previous steps, so
     * the order is: rotate about the origin, mirror front cameras, shift into positive
     * coordinates, scale to the preview, then offset.
     */
    fun setFaceMatrix(previewWidth: Float, previewHeight: Float, screenHeight: Float, screenWidth: Float) {
        faceMatrix.setRotate(sensorOrientation.toFloat())

        val mirrored: Boolean = type == CameraCharacteristics.LENS_FACING_FRONT

        when (sensorOrientation) {
            90, 270 -> {
                if (mirrored) {
                    faceMatrix.postScale(-1f, 1f)
                    faceMatrix.postTranslate(0f, sensorRect!!.width().toFloat())
                }

                // After a quarter turn the sensor's height lies along the preview's horizontal
                // axis. For a 4000x3000 sensor and previewWidth 1080, the factor is 1080/3000 =
                // 0.36.
                val horizontalResizeFactor: Float = previewWidth / sensorRect!!.height().toFloat()
                val verticalResizeFactor: Float = previewHeight / sensorRect!!.width().toFloat()

                // With a 90-degree rotation and no mirroring, x spans [-height, 0]; this shift
                // moves it to [0, height].
                faceMatrix.postTranslate(sensorRect!!.height().toFloat(), 0f)
                faceMatrix.postScale(horizontalResizeFactor, verticalResizeFactor)

                // Vertically offset preview
                faceMatrix.postTranslate(0f, screenHeight)
            }
            0, 180 -> {
                if (mirrored) {
                    faceMatrix.postScale(-1f, 1f)
                    // Flipping x gives [-width, 0], and adding the width brings it back to [0,
                    // width].
                    faceMatrix.postTranslate(sensorRect!!.width().toFloat(), 0f)
                }

                val horizontalResizeFactor: Float = previewWidth / sensorRect!!.width().toFloat()
                val verticalResizeFactor: Float = previewHeight / sensorRect!!.height().toFloat()

                faceMatrix.postScale(horizontalResizeFactor, verticalResizeFactor)

                // Horizontally offset preview
                faceMatrix.postTranslate(screenWidth, 0f)
            }
        }
    }

    /**
     * Compares by area, so an empty array leaves a 0x0 size.
     */
    private fun setJpegBiggestSize(jpegImageSizes: Array<Size>) {
        var biggestSize = Size(0, 0)
        for (psize: Size in jpegImageSizes) {
            if (psize.width * psize.height > biggestSize.width * biggestSize.height) {
                biggestSize = psize
            }
        }

        jpegImageSize = biggestSize
    }

    /**
     * Only CONTROL_AF_MODE_AUTO sets the flag. Offering only the continuous modes leaves it false.
     */
    private fun setHasAutoFocus(focusModes: IntArray) {
        for (mode in focusModes) {
            if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO) {
                hasAutoFocus = true
                break
            }
        }
    }

    private fun setBestPreviewFps(availablePreviewFps: Array<Range<Int>>) {
        // Picks the range with the highest upper bound, and ties keep the first one listed. Given
        // [15,30] then [30,30], [15,30] wins. An empty array makes !! throw.
        bestPreviewFps = availablePreviewFps.maxByOrNull { range -> range.upper }!!
    }
}
