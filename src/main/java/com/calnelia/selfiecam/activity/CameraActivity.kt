/*
 * Runs a camera2 preview on a SurfaceView, detects faces in each preview frame and takes JPEG
 * stills that are saved in a DCIM subfolder. onCreate asks for camera and storage permission, then
 * init() wires the buttons, builds the device, session and capture callbacks and fills cameraMap
 * with one Camera per lens type. onResume opens the last used lens; once both the device and the
 * preview surface exist, a session is created with the preview surface and the ImageReader
 * surface, and onConfigured starts the repeating preview and runs secondaryInit. A shot moves the
 * state field through AF and AE precapture triggers, which captureCallback advances frame by frame
 * until stillImageCapture fires; the JPEG then reaches onImageAvailable and FileGenerator, whose
 * callback shows a thumbnail. In selfie mode a countdown shot starts once the detected faces line
 * up with the target view.
 */
package com.calnelia.selfiecam.activity

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.AudioAttributes
import android.media.ImageReader
import android.media.MediaActionSound
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.DisplayMetrics
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.ToggleButton
import com.calnelia.selfiecam.Camera
import com.calnelia.selfiecam.FileGenerator
import com.calnelia.selfiecam.R
import com.calnelia.selfiecam.interfaces.FileGeneratedInterface
import com.calnelia.selfiecam.view.DetectedFaceView
import com.calnelia.selfiecam.view.TargetFaceView
import java.io.File
import java.util.Arrays

/**
 * Preferences key under which onStop stores the lens type of the open camera and from which
 * onResume reads it back.
 */
const val LAST_CAMERA = "LAST_CAMERA"
const val REQUEST_CODE = 1001

/**
 * captureCallback acts only on AF_TRIGGER_STATE and AE_TRIGGER_STATE; in STILL_IMAGE_STATE or 0
 * its when block does nothing, so preview frames no longer advance a shot.
 */
const val AF_TRIGGER_STATE = 1

const val AE_TRIGGER_STATE = 2

const val STILL_IMAGE_STATE = 3

/**
 * The activity is its own SurfaceHolder callback for the preview surface, the listener for JPEGs
 * arriving in imageReader, and FileGenerator's callback once a file is written.
 */
class CameraActivity : Activity(), SurfaceHolder.Callback, ImageReader.OnImageAvailableListener,
        FileGeneratedInterface {

    /**
     * Loaded in secondaryInit and played when a still capture starts.
     */
    private val mediaActionSound = MediaActionSound()
    /**
     * Recreated on every openCamera at the lens's JPEG size with room for one image; its surface
     * is a session output, so it must exist before a session is created.
     */
    private lateinit var imageReader: ImageReader
    private lateinit var orientationEventListener: OrientationEventListener
    /**
     * Non-null only between onConfigured and a close callback; onResume and surfaceCreated read
     * null as the sign that a session still has to be built.
     */
    private var mSession: CameraCaptureSession? = null
    /**
     * Built in onConfigured; zoom, zoomFromBar and restartPreview change it and resubmit it, so
     * the crop region and AF mode carry over between repeating requests.
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    private lateinit var iconsAnimatorIn: AnimatorSet
    private lateinit var iconsAnimatorOut: AnimatorSet
    private lateinit var zoomAnimatorIn: ObjectAnimator
    private lateinit var zoomAnimatorOut: ObjectAnimator

    /**
     * Set by the selfie toggle; captureCallback clears it before calling makeSelfie, so one
     * alignment starts only one countdown.
     */
    internal var selfieMode = false
    internal lateinit var targetView: TargetFaceView
    internal lateinit var faceView: DetectedFaceView
    /**
     * Last orientation snapped by the listener in onCreate; stays 0 until the first sensor event.
     */
    private var deviceRotation = 0
    /**
     * Sensor-space bounds of the first detected face, used as the AF and AE region of the next
     * shot; restartPreview clears it after each capture.
     */
    internal var meteringRectangle: MeteringRectangle? = null
    internal var state = 0 // 0:Idle 1: trigger preCaptureAF() 2: trigger preCaptureAE  3: trigger stillImageCapture()
    private val zoomMatrix = Matrix()
    private val zoomRectF = RectF()
    /**
     * Share of the sensor width and height kept in the crop region: 1 means no zoom, 1 /
     * maxDigitalZoom the most. Seek bar progress 100 gives 100 / 200 = 0.5, a 2x zoom.
     */
    private var zoomFactor = 0f
    /**
     * Lets secondaryInit run only once per init, even though onConfigured runs again for every new
     * session, such as after a lens switch.
     */
    private var secondaryInit = false
    /**
     * Carries the delayed face clearing and the delayed volume-key shots; a preview frame with
     * faces removes everything queued on it.
     */
    internal val handler = Handler()
    /**
     * Used only for the delayed fade-out of the zoom bar in secondaryInit.
     */
    private val stillCaptureHandler = Handler()
    private var soundPool: SoundPool? = null
    /**
     * Sample id returned by SoundPool.load, played on each countdown tick.
     */
    private var beep: Int = 0
    private var vibrator: Vibrator? = null
    private lateinit var folder: File
    private var cameraManager: CameraManager? = null
    private var cameraDevice: CameraDevice? = null
    private var surface: Surface? = null
    internal var openedCamera: Camera? = null
    /**
     * Keyed by the LENS_FACING value, so a second camera with the same facing replaces the first
     * one.
     */
    private val cameraMap = SparseArray<Camera>()
    private lateinit var preferences: SharedPreferences
    private lateinit var sessionStateCallback: CameraCaptureSession.StateCallback
    private lateinit var captureCallback: CameraCaptureSession.CaptureCallback
    private lateinit var stateCallback: CameraDevice.StateCallback

    /**
     * rectF, faceRectF and allFacesRectF are reused on every preview frame: face bounds in sensor
     * space, the same bounds mapped to view space, and the union of all mapped faces.
     */
    internal val rectF = RectF()
    internal val faceRectF = RectF()
    /**
     * Current digital zoom crop; while empty it is left out of every request, so the full sensor
     * is used. It is cleared on a lens switch and when zoom reaches 1.
     */
    private val scalerCropRegionRect = Rect()
    internal val allFacesRectF = RectF()
    /**
     * Set when a selfie is triggered so that the next JPEG delivered to onImageAvailable also
     * vibrates for 200 ms.
     */
    internal var vibrate = false

    /**
     * The listener has already snapped deviceRotation to 0, 90, 180 or 270, so the rounding leaves
     * it unchanged; the field itself keeps what the listener set. For a front camera with
     * sensorOrientation 270 held at 90 degrees, the rotation becomes -90 and the result is
     * (270 - 90 + 360) % 360 = 180. Adding 360 keeps the value non-negative before the modulo.
     */
    private val jpegOrientation: Int
        get() {
            if (deviceRotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return 0
            }

            val sensorOrientation = openedCamera!!.sensorOrientation

            // Round device orientation to a multiple of 90

            var rotation = (deviceRotation + 45) / 90 * 90

            // Reverse device orientation for front-facing cameras
            if (openedCamera!!.type == CameraCharacteristics.LENS_FACING_FRONT) rotation = -rotation

            // Calculate desired JPEG orientation relative to camera orientation to make
            // the image upright relative to the device orientation.
            return (sensorOrientation + rotation + 360) % 360
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        preferences = getPreferences(Context.MODE_PRIVATE)
        // The angles 45, 135, 225 and 315 fall in none of the ranges and keep the previous
        // rotation. ORIENTATION_UNKNOWN, -1, passes orientation < 45 and so becomes 0.
        orientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                if (315 < orientation || orientation < 45) deviceRotation = 0
                if (46 <= orientation && 134 >= orientation) deviceRotation = 90
                if (136 <= orientation && 224 >= orientation) deviceRotation = 180
                if (226 <= orientation && 314 >= orientation) deviceRotation = 270
            }

        }
        // Both permissions are needed before init(). REQUEST_CODE must match the check in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE)
        } else {
            init()
        }
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.attributes.screenBrightness = 1f
        orientationEventListener.enable()
        // The session check stops a resume that never went through onStop from opening the camera
        // twice; with nothing stored, the back lens is used.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && mSession == null) {
            openCamera(preferences.getInt(LAST_CAMERA, CameraCharacteristics.LENS_FACING_BACK))
        }
        // Any thumbnail left from the last shot is swapped back for the plain gallery icon.
        val galleryButton = findViewById<ImageView>(R.id.gallery_button)
        galleryButton.visibility = View.VISIBLE
        val galleryPreview = findViewById<ImageView>(R.id.gallery_preview)
        galleryPreview.visibility = View.INVISIBLE
    }

    override fun onStop() {
        super.onStop()
        // The repeating preview and in-flight captures stop before the session and the device
        // close; their onClosed callbacks then null mSession and cameraDevice, so onResume opens
        // the camera again.
        stopCapture()
        mSession?.close()
        cameraDevice?.close()
        openedCamera?.let {
            preferences.edit().putInt(LAST_CAMERA, it.type).apply()
        }
        orientationEventListener.disable()
    }

    override fun onDestroy() {
        super.onDestroy()
        surface?.release()
    }

    /**
     * grantResults[0] is the CAMERA entry, since CAMERA is the first permission requested in
     * onCreate.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init()
            }
        }
    }

    /**
     * Sets up everything that needs the permissions: the surface callback, the buttons, the three
     * camera2 callbacks, and one Camera per lens, sized to the full screen. openCamera is called
     * from onResume and from the switch button, not here.
     */
    @SuppressLint("MissingPermission")
    private fun init() {
        val displayMetrics = DisplayMetrics()
        // getRealMetrics includes the system bar areas, so the preview size is chosen for the
        // whole immersive screen.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        val surfaceView = this.findViewById<SurfaceView>(R.id.surfaceView)
        surfaceView.holder.addCallback(this)
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Reset so that secondaryInit runs again after a fresh init.
        secondaryInit = false
        // app initialization
        val exitButton = findViewById<ImageButton>(R.id.exit_button)
        exitButton.setOnClickListener { finish() }

        val toggleButton = findViewById<ToggleButton>(R.id.selfie_button)
        // Checking it hides the controls and adds the target overlay that captureCallback compares
        // faces with; unchecking undoes both. onFileGenerated unchecks it after each saved photo.
        toggleButton.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                selfieMode = true
                iconsAnimatorOut.start()
                findViewById<ConstraintLayout>(R.id.container).addView(targetView)
            } else {
                selfieMode = false
                iconsAnimatorIn.start()
                findViewById<ConstraintLayout>(R.id.container).removeView(targetView)
            }
        }
        val changeCameraButton = findViewById<ImageButton>(R.id.change_camera_button)
        changeCameraButton.setOnClickListener {
            // The zoom is reset with the lens, so a crop computed from one lens's sensorRect is
            // not applied to the other.
            cameraDevice?.close()
            mSession?.close()
            findViewById<SeekBar>(R.id.zoomBar).progress = 0
            zoomFactor = 1f
            scalerCropRegionRect.setEmpty()
            // Only a front camera switches to the back one; any other type switches to the front.
            openCamera(if (openedCamera!!.type == CameraCharacteristics.LENS_FACING_FRONT)
                CameraCharacteristics.LENS_FACING_BACK
            else
                CameraCharacteristics.LENS_FACING_FRONT)

        }
        val shutterButton = findViewById<ImageButton>(R.id.shutter_button)
        shutterButton.setOnClickListener { shoot() }

        val galleryButton = findViewById<ImageView>(R.id.gallery_button)
        galleryButton.setOnClickListener { openGallery() }
        val galleryPreview = findViewById<ImageView>(R.id.gallery_preview)
        galleryPreview.setOnClickListener { openGallery() }
        stateCallback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                try {
                    surface?.let {
                        // Whichever comes second, the opened device here or the surface in
                        // surfaceCreated, builds the session; each path checks that the other part
                        // already exists.
                        if (mSession == null && it.isValid) {
                            camera.createCaptureSession(listOf(surface,imageReader.surface),sessionStateCallback, null)
                        }
                    }
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                }

            }

            override fun onDisconnected(camera: CameraDevice) {

            }

            override fun onError(camera: CameraDevice, error: Int) {

            }

            // Nulling both lets onResume and surfaceCreated treat the camera as closed.
            override fun onClosed(camera: CameraDevice) {
                cameraDevice = null
                mSession = null
            }
        }
        sessionStateCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                mSession = session
                // The face matrix maps sensor coordinates to the SurfaceView's size and position,
                // so detected faces can be drawn over the preview.
                openedCamera!!.setFaceMatrix(
                        findViewById<SurfaceView>(R.id.surfaceView).width.toFloat(),
                        findViewById<SurfaceView>(R.id.surfaceView).height.toFloat(),
                        findViewById<SurfaceView>(R.id.surfaceView).top.toFloat(),
                        findViewById<SurfaceView>(R.id.surfaceView).left.toFloat()
                )
                try {
                    previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    // In face-priority scene mode the device chooses the 3A behaviour; otherwise
                    // AF is set to continuous picture.
                    if (openedCamera!!.faceSceneMode) {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
                        previewRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY)
                    } else {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    }
                    // The highest face detect mode the lens offers, so FULL wins over SIMPLE and
                    // SIMPLE over OFF.
                    previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, openedCamera!!.faceModes.max())
                    if (openedCamera!!.hasFlash) previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                    // A rebuilt session keeps the current zoom.
                    if (!scalerCropRegionRect.isEmpty) previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, scalerCropRegionRect)
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, openedCamera?.bestPreviewFps)
                    previewRequestBuilder.addTarget(surface!!)
                    session.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, null)
                    // Needs openedCamera and a running preview; it returns at once after its first
                    // run.
                    secondaryInit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {

            }

            override fun onClosed(session: CameraCaptureSession) {
                mSession = null
            }
        }
        captureCallback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {

                // The count check reads a missing face array as 0, so such frames take the no-face
                // branch.
                if (result.get(CaptureResult.STATISTICS_FACES)?.count()?:0 > 0) {
                    // Faces are back, so any pending clearFaces is cancelled.
                    handler.removeCallbacksAndMessages(null)
                    result.get(CaptureResult.STATISTICS_FACES)?.let { faces ->
                        allFacesRectF.setEmpty()
                        val x = FloatArray(faces.size)
                        val y = FloatArray(faces.size)
                        val radius = FloatArray(faces.size)
                        // Each face becomes a circle in view space: the centre of its mapped
                        // bounds, with half the mapped width as radius. The union of all mapped
                        // faces is then checked against the target.
                        faces.forEachIndexed { index, face ->
                            rectF.set(face.bounds)
                            openedCamera!!.faceMatrix.mapRect(faceRectF, rectF)
                            x[index] = faceRectF.centerX()
                            y[index] = faceRectF.centerY()
                            radius[index] = faceRectF.width() / 2
                            allFacesRectF.union(faceRectF)
                        }
                        // Only the first face, in sensor coordinates, becomes the AF and AE
                        // metering region.
                        meteringRectangle = MeteringRectangle(faces[0].bounds, MeteringRectangle.METERING_WEIGHT_MAX)
                        faceView.setPosition(x, y, radius)

                        // The shot starts when the union of faces fits inside the target or covers
                        // it; selfieMode is cleared first, so later frames do not restart the
                        // countdown.
                        if(selfieMode && (targetView.getRectF().contains(allFacesRectF) || allFacesRectF.contains(targetView.getRectF()))) {
                            selfieMode = false
                            makeSelfie()
                            vibrate = true
                        }
                    }
                } else if (faceView.getFaceVisibility()) {
                    // With no faces, circles still on screen are cleared 500 ms later unless a
                    // frame with faces cancels that first.
                    handler.postDelayed({ faceView.clearFaces() }, 500)
                }
                // Each preview result advances the precapture sequence begun by shoot.
                when (state) {
                    AF_TRIGGER_STATE -> {
                        val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                        val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                        Log.d("METERING","preCaptureAFTrigger state: $afState")
                        // A null AF state means the device reports no AF, so the capture happens
                        // at once.
                        if (afState == null) {
                            stillImageCapture()
                        } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                Log.d("METERING","preCaptureAETrigger state: $aeState")
                                stillImageCapture()
                            } else {
                                preCaptureAETrigger()
                            }
                        }
                    }
                    AE_TRIGGER_STATE -> {
                        val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                        Log.d("METERING","preCaptureAETrigger state: $aeState")
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            stillImageCapture()
                        } else if (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                            Log.d("METERING","flash state: ${result.get(CaptureResult.FLASH_STATE)}")
                            if (result.get(CaptureResult.FLASH_STATE) == CaptureResult.FLASH_STATE_READY)
                                stillImageCapture()
                        }
                    }
                }
            }
        }
        try {
            if (cameraManager != null) {
                for (cameraId in cameraManager!!.cameraIdList) {
                    val characteristics = cameraManager!!.getCameraCharacteristics(cameraId)
                    val camera = Camera(characteristics)
                    camera.id = cameraId
                    // Each lens picks its preview size from the real screen pixels measured above.
                    camera.setBestPreviewSize(displayMetrics.widthPixels.toFloat(), displayMetrics.heightPixels.toFloat())
                    cameraMap.put(camera.type, camera)
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * LEGACY devices skip both precapture triggers. Others start with AF if the lens has
     * autofocus, otherwise with AE.
     */
    private fun shoot() {
        if (openedCamera!!.hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            stillImageCapture()
        } else {
            if (openedCamera!!.hasAutoFocus) {
                preCaptureAFTrigger()
            } else {
                preCaptureAETrigger()
            }
        }
    }


    /**
     * The state is set before this one-shot request; the repeating preview keeps running, and its
     * results drive captureCallback until AF locks. The AF region is used only when a face was
     * seen and the lens supports AF regions.
     */
    private fun preCaptureAFTrigger() {
        Log.d("METERING","preCaptureAFTrigger")
        state = AF_TRIGGER_STATE
        try {
            val builder = getRequestBuilder()
            if(meteringRectangle != null && openedCamera!!.maxRegionAf > 0) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf<MeteringRectangle>(meteringRectangle!!))
            }
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
            mSession?.capture(builder.build(), captureCallback, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Entered from shoot, or from the AF step when AE has not yet converged; the AE region is used
     * only when a face was seen and the lens supports AE regions.
     */
    internal fun preCaptureAETrigger() {
        Log.d("METERING","preCaptureAETrigger")
        state = AE_TRIGGER_STATE
        try {
            val builder = getRequestBuilder()
            if(meteringRectangle != null && openedCamera!!.maxRegionAe > 0) {
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf<MeteringRectangle>(meteringRectangle!!))
            }
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            mSession?.capture(builder.build(), captureCallback, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    internal fun stillImageCapture() {
        // Setting state to STILL_IMAGE_STATE stops captureCallback from triggering further captures
        // while this one is in flight.
        state = STILL_IMAGE_STATE
        try {
            // The still request targets only the ImageReader, so the JPEG reaches onImageAvailable
            // and the preview surface gets no frame from it.
            val builder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            builder.addTarget(imageReader.surface)
            builder.set(CaptureRequest.JPEG_QUALITY, 100.toByte())
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
            if (openedCamera!!.hasFlash) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            }
            if(!scalerCropRegionRect.isEmpty)
                builder.set(CaptureRequest.SCALER_CROP_REGION,scalerCropRegionRect)
            // This callback is separate from captureCallback, so the still result never enters the
            // state machine; its completion restarts the preview.
            mSession?.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) {
                    mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
                }

                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    Log.d("METERING","onCaptureCompleted")
                    restartPreview()
                }
            }, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * The metering region is dropped so the next shot uses a fresh face. A single AF cancel
     * unlocks focus, then continuous AF goes back into the repeating request.
     */
    private fun restartPreview() {
        meteringRectangle = null
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            mSession?.capture(previewRequestBuilder.build(), captureCallback, null)
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            mSession?.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * Precapture triggers are built like preview frames, with the same target, flash mode and
     * crop, so the picture on screen does not jump while they run.
     */
    @Throws(CameraAccessException::class)
    private fun getRequestBuilder(): CaptureRequest.Builder {
        val builder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        builder.addTarget(surface!!)
        if (openedCamera!!.hasFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
        if(!scalerCropRegionRect.isEmpty)
            builder.set(CaptureRequest.SCALER_CROP_REGION,scalerCropRegionRect)
        return builder
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun secondaryInit() {
        if (secondaryInit) return
        // With maxDigitalZoom 4.0 the bar runs 0 to 4 * 100 - 100 = 300, and progress p gives
        // zoomFactor 100 / (100 + p), so 300 gives 0.25, a 4x zoom. toInt drops the fraction, so
        // 3.5 gives a maximum of 200.
        findViewById<SeekBar>(R.id.zoomBar).max = openedCamera!!.maxDigitalZoom.toInt() * 100 - 100
        findViewById<SeekBar>(R.id.zoomBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    zoomFactor = 100 / (100f + progress)
                    zoomFromBar()
                }
                // The bar fades in and is enabled when progress leaves 0 while the bar is hidden;
                // it fades out and is disabled when progress returns to 0.
                if (seekBar.progress > 0 && findViewById<SeekBar>(R.id.zoomBar).alpha == 0f && !zoomAnimatorIn.isRunning) {
                    zoomAnimatorIn.start()
                    findViewById<SeekBar>(R.id.zoomBar).isEnabled = true
                } else if (seekBar.progress == 0 && !zoomAnimatorOut.isRunning) {
                    zoomAnimatorOut.start()
                    findViewById<SeekBar>(R.id.zoomBar).isEnabled = false
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        zoomFactor = 1f
        zoomAnimatorIn = ObjectAnimator.ofFloat(findViewById<SeekBar>(R.id.zoomBar), "alpha", 1f).setDuration(500)
        zoomAnimatorOut = ObjectAnimator.ofFloat(findViewById<SeekBar>(R.id.zoomBar), "alpha", 0f).setDuration(500)

        iconsAnimatorOut = AnimatorSet()
        iconsAnimatorOut.playTogether(ObjectAnimator.ofFloat(findViewById<ImageButton>(R.id.exit_button), "alpha", 0f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.gallery_button), "alpha", 0f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.gallery_preview), "alpha", 0f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageButton>(R.id.shutter_button), "alpha", 0f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageButton>(R.id.change_camera_button), "alpha", 0f).setDuration(300))

        iconsAnimatorIn = AnimatorSet()
        iconsAnimatorIn.playTogether(ObjectAnimator.ofFloat(findViewById<ImageButton>(R.id.exit_button), "alpha", 1f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.gallery_button), "alpha", 1f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.gallery_preview), "alpha", 1f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageButton>(R.id.shutter_button), "alpha", 1f).setDuration(300),
                ObjectAnimator.ofFloat(findViewById<ImageButton>(R.id.change_camera_button), "alpha", 1f).setDuration(300))

        // The zoom bar shows briefly and hides 800 ms after the first preview starts.
        stillCaptureHandler.postDelayed({
            zoomAnimatorOut.start()
            findViewById<SeekBar>(R.id.zoomBar).isEnabled = false
        }, 800)
        // The overlays are created only here, after the first session is configured.
        targetView = TargetFaceView(this)
        faceView = DetectedFaceView(this)
        // Index 6 sets where the face overlay sits among the container's children.
        findViewById<ConstraintLayout>(R.id.container).addView(faceView,6)
        folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SelfieCam")

        if (!folder.exists()) {
            folder.mkdir()
        }

        val builder = SoundPool.Builder()
        builder.setMaxStreams(1).setAudioAttributes(
                AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        )
        soundPool = builder.build()
        beep = soundPool!!.load(this, R.raw.beep, 1)
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Pinch zoom is wired only when the lens reports a digital zoom; the touch listener takes
        // every touch on the preview.
        if (openedCamera!!.maxDigitalZoom > 0) {

            val scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    zoom(detector.scaleFactor)
                    return true
                }
            })
            findViewById<SurfaceView>(R.id.surfaceView).setOnTouchListener { _, motionEvent ->
                scaleGestureDetector.onTouchEvent(motionEvent)
                true
            }

        }
        secondaryInit = true

    }


    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        surface = surfaceHolder.surface
        try {
            if (mSession == null && cameraDevice != null) {
                // The counterpart of the check in onOpened: a device that opened before the
                // surface existed gets its session now.
                cameraDevice!!.createCaptureSession(listOf(surface,imageReader.surface),sessionStateCallback, null)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    @SuppressLint("MissingPermission")
    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Keeps the surface reference current for later session and request building.
        surface = surfaceHolder.surface
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {

    }

    /**
     * acquireNextImage throws IllegalStateException when the reader's single image is still held;
     * the catch skips that image.
     */
    override fun onImageAvailable(reader: ImageReader) {
        try {
            FileGenerator(this, folder).execute(reader.acquireNextImage())
            if(vibrate) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(200)
                }
                vibrate = false
            }
        }catch (e: IllegalStateException) {

        }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(type: Int) {
        // Both the type from preferences and the switch button's choice look up cameraMap by lens
        // type.
        openedCamera = cameraMap.get(type)
        imageReader = ImageReader.newInstance(openedCamera!!.jpegImageSize.width, openedCamera!!.jpegImageSize.height, ImageFormat.JPEG, 1)
        imageReader.setOnImageAvailableListener(this, null)
        val config = resources.configuration
        val params = findViewById<SurfaceView>(R.id.surfaceView).layoutParams as ConstraintLayout.LayoutParams
        // The ratio follows the preview size turned to the screen: a 1920x1080 preview in portrait
        // gives 1080 / 1920 = 0.5625 as width over height.
        params.dimensionRatio = when (config.orientation){
            Configuration.ORIENTATION_PORTRAIT -> (openedCamera!!.bestPreviewSize.height.toFloat() / openedCamera!!.bestPreviewSize.width).toString()
            Configuration.ORIENTATION_LANDSCAPE -> (openedCamera!!.bestPreviewSize.width.toFloat() / openedCamera!!.bestPreviewSize.height).toString()
            else -> 0f.toString()
        }
        // The surface buffers are sized to the chosen preview size, whatever the view's size on
        // screen.
        findViewById<SurfaceView>(R.id.surfaceView).holder.setFixedSize(openedCamera!!.bestPreviewSize.width, openedCamera!!.bestPreviewSize.height)
        try {
            // Opening is asynchronous; stateCallback.onOpened carries on, and a null handler
            // delivers the callbacks on this thread's looper.
            cameraManager!!.openCamera(openedCamera!!.id
                    , stateCallback
                    , null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    internal fun makeSelfie() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(100)
        }
        // Beeps on each tick and calls shoot when the 2200 ms run ends, so the photo follows the
        // alignment by about two seconds.
        object : CountDownTimer(2200, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                soundPool!!.play(beep, 1f, 1f, 1, 1, 1f)
            }

            override fun onFinish() {
                shoot()
            }
        }.start()
    }

    /**
     * Each scale event past the 0.2 % dead band moves zoomFactor by a sixtieth of itself:
     * spreading the fingers shrinks it, zooming in, so 1.0 becomes about 0.983.
     */
    private fun zoom(scaleFactor: Float) {
        if (scaleFactor > 1.002f) {
            zoomFactor -= zoomFactor / 60
        } else if (scaleFactor < 0.998) {
            zoomFactor += zoomFactor / 60
        } else {
            return
        }
        // The factor is clamped to 1 / maxDigitalZoom and 1, and the bar is moved to its end. At 1
        // the crop is emptied, so later requests leave it out.
        if (zoomFactor < 1f / openedCamera!!.maxDigitalZoom) {
            zoomFactor = 1f / openedCamera!!.maxDigitalZoom
            findViewById<SeekBar>(R.id.zoomBar).progress = openedCamera!!.maxDigitalZoom.toInt() * 100 - 100
        } else if (zoomFactor > 1f) {
            zoomFactor = 1f
            findViewById<SeekBar>(R.id.zoomBar).progress = 0
            scalerCropRegionRect.setEmpty()

        } else {
            try {
                // The bar follows the pinch: zoomFactor 0.5 sets progress 100 / 0.5 - 100 = 100.
                findViewById<SeekBar>(R.id.zoomBar).progress = (100 / zoomFactor - 100).toInt()
                // The crop is the sensor rect scaled about its centre: a 4000x3000 rect with
                // factor 0.5 becomes a centred 2000x1500 rect, a 2x zoom.
                zoomRectF.set(openedCamera!!.sensorRect)
                zoomMatrix.setScale(zoomFactor, zoomFactor,
                        zoomRectF.centerX(),
                        zoomRectF.centerY())
                zoomMatrix.mapRect(zoomRectF)
                zoomRectF.round(scalerCropRegionRect)
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, scalerCropRegionRect)
                mSession?.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, null)
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Same crop as in zoom, with the factor taken from the bar; progress 0 gives factor 1 and so
     * the full sensor rect instead of an empty crop.
     */
    private fun zoomFromBar() {
        try {
            zoomRectF.set(openedCamera!!.sensorRect)
            zoomMatrix.setScale(zoomFactor, zoomFactor,
                    zoomRectF.centerX(),
                    zoomRectF.centerY())
            zoomMatrix.mapRect(zoomRectF)
            zoomRectF.round(scalerCropRegionRect)
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, scalerCropRegionRect)
            mSession?.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val action = event.action
        val keyCode = event.keyCode
        return when (keyCode) {
            // Both volume keys are consumed on press and release, so the volume never changes; a
            // shot is posted 200 ms after release.
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (action == KeyEvent.ACTION_UP) {
                    handler.postDelayed({ shoot() }, 200)
                }
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (action == KeyEvent.ACTION_UP) {
                    handler.postDelayed({ shoot() }, 200)
                }
                true
            }
            KeyEvent.KEYCODE_MENU -> super.dispatchKeyEvent(event)
            KeyEvent.KEYCODE_BACK -> super.dispatchKeyEvent(event)
            else -> super.dispatchKeyEvent(event)
        }
    }

    /**
     * A circular thumbnail of the saved photo replaces the gallery icon. The media scan broadcast
     * lets the file show up in MediaStore, and unchecking the toggle runs its listener, which ends
     * selfie mode and brings the controls back.
     */
    override fun onFileGenerated(bitmap: Bitmap, file: File) {
        val thumbnail = RoundedBitmapDrawableFactory.create(resources, bitmap)
        thumbnail.isCircular = true
        findViewById<ImageView>(R.id.gallery_button).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.gallery_preview).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.gallery_preview).setImageDrawable(thumbnail)
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(file)
        sendBroadcast(intent)
        findViewById<ToggleButton>(R.id.selfie_button).isChecked = false
    }

    /**
     * A CameraAccessException here is ignored, because onStop closes the session and device next
     * anyway.
     */
    private fun stopCapture() {
        try {
            mSession?.stopRepeating()
            mSession?.abortCaptures()
        } catch (ignored: CameraAccessException) {

        }

    }

    /**
     * Opens the newest photo by modification time. Its MediaStore id is looked up by _data path,
     * first in external and then in internal storage if the first query returns null; with no row
     * found, a FileProvider URI is used.
     */
    private fun openGallery() {
        val files = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SelfieCam").listFiles()
        if (!files.isEmpty()) {
            if (files.size > 1) {
                Arrays.sort(files) { o1, o2 -> o2.lastModified().compareTo(o1.lastModified()) }
            }
            val intent = Intent(Intent.ACTION_VIEW)
            var cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), "_data = ?", arrayOf<String>(files[0].absolutePath), null)
            if (cursor == null) cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.INTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), "_data = ?", arrayOf<String>(files[0].absolutePath), null)
            if (cursor == null || !cursor.moveToFirst()) {
                // no media store entry for the newest file, open it through the file provider
                cursor?.close()
                intent.setDataAndType(FileProvider.getUriForFile(this,
                        "com.calnelia.selfiecam.genericfileprovider",
                        files[0]), "image/*")
            } else {
                val id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                // The id is appended to the external content URI even when the row came from the
                // internal query.
                intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build()
                cursor.close()
            }

            startActivity(intent)
        }
    }
}
