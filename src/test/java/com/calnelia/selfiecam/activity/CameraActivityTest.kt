/*
 * Drives CameraActivity through Robolectric with stub cameras, a stub capture session that records
 * every CaptureRequest and a stub image reader, then checks the requests sent, the files written
 * and the views shown. The stubs keep state in static fields, so resetStubs clears them before
 * each test, and drain waits for background tasks after it. Most tests launch through AppStart and
 * read the latest request through requests. Private fields such as the capture callback, session
 * and orientation listener are reached by reflection to feed results directly.
 */
package com.calnelia.selfiecam.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.MediaActionSound
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewConfiguration
import android.widget.SeekBar
import android.widget.ToggleButton
import com.calnelia.selfiecam.R
import com.calnelia.selfiecam.awaitBackgroundTasks
import com.calnelia.selfiecam.awaitMain
import com.calnelia.selfiecam.forgetFileProviderRoots
import com.calnelia.selfiecam.idle
import com.calnelia.selfiecam.idleFor
import com.calnelia.selfiecam.photoFolder
import com.calnelia.selfiecam.pinch
import com.calnelia.selfiecam.touch
import com.calnelia.selfiecam.writeJpeg
import com.calnelia.selfiecam.stubs.AppStart
import com.calnelia.selfiecam.stubs.ShadowStubCaptureSession
import com.calnelia.selfiecam.stubs.ShadowStubImageReader
import com.calnelia.selfiecam.stubs.StubCameras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowMediaActionSound
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    /**
     * FileProvider keeps the roots it found first, while each test gets a storage folder of its
     * own, so the cache is cleared too.
     */
    @Before
    fun resetStubs() {
        ShadowStubCaptureSession.reset()
        ShadowStubImageReader.reset()
        forgetFileProviderRoots()
    }

    @After
    fun drain() = awaitBackgroundTasks()

    /**
     * Requests in the order the stub session received them; last() is the most recent.
     */
    private val requests get() = ShadowStubCaptureSession.requests()

    private fun launch() = AppStart.launch().get() as CameraActivity

    /**
     * Idles after the click so the work the click posts to the main looper has run before the test
     * checks anything.
     */
    private fun CameraActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The preview thumbnail turning visible marks a saved photo; single() then fails unless
     * exactly one file is in the folder.
     */
    private fun CameraActivity.awaitPhoto(): File {
        awaitMain { findViewById<View>(R.id.gallery_preview).visibility == View.VISIBLE }
        return photoFolder.listFiles()!!.single()
    }

    /**
     * Only still captures set JPEG_ORIENTATION, so this reads the latest one; last() throws if
     * none was sent.
     */
    private fun stillOrientation() = requests.last { it.get(CaptureRequest.JPEG_ORIENTATION) != null }.get(CaptureRequest.JPEG_ORIENTATION)

    @Test
    fun startAsksForPermissionsThenPreviewsTheBackCamera() {
        val activity = launch()
        // CAMERA is asked for before WRITE_EXTERNAL_STORAGE.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("0", ShadowStubCaptureSession.cameraId())
        // The preview request asks for face-priority scene mode, simple face detection and an AE
        // range whose upper end is 30 fps.
        val preview = requests.last()
        assertEquals(CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY, preview.get(CaptureRequest.CONTROL_SCENE_MODE))
        assertEquals(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE, preview.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE))
        assertEquals(30, preview.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)!!.upper)
        assertEquals(android.util.Size(320, 240), activity.openedCamera!!.bestPreviewSize)
    }

    @Test
    fun withoutPermissionNoCameraOpens() {
        // Registers the stub cameras directly instead of through AppStart, so the permission
        // result can be fed in before start.
        StubCameras.register(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(CameraActivity::class.java).create()
        controller.get().onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA),
                intArrayOf(PackageManager.PERMISSION_DENIED))
        // With CAMERA denied, nothing is opened on resume and no request reaches the session.
        controller.start().resume().visible()
        idle()
        assertNull(controller.get().openedCamera)
        assertTrue(requests.isEmpty())
    }

    @Test
    fun shutterTakesAPhotoIntoSelfieCam() {
        val activity = launch()
        activity.click(R.id.shutter_button)
        val photo = activity.awaitPhoto()
        // The name is 8 digits, an underscore, 6 digits and .jpg.
        assertTrue(photo.name, photo.name.matches(Regex("\\d{8}_\\d{6}\\.jpg")))
        assertTrue(photo.length() > 0)
        // After the shot the gallery button is hidden, the media scanner is told about the file
        // and the shutter sound plays once.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.gallery_button).visibility)
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity).broadcastIntents.last().action)
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK))
        assertEquals(90, stillOrientation())
    }

    @Test
    fun aPhotoThatCannotBeWrittenIsNotShown() {
        val activity = launch()
        // The folder is deleted after launch, so the capture cannot be written.
        photoFolder.deleteRecursively()
        activity.click(R.id.shutter_button)
        awaitBackgroundTasks()
        idle()
        // A failed write shows no thumbnail and sends no scanner broadcast.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.gallery_preview).visibility)
        assertTrue(shadowOf(activity).broadcastIntents.none { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }

    @Test
    fun volumeKeysShoot200msAfterRelease() {
        val activity = launch()
        // Both the key press and the release are consumed.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        val before = requests.size
        // Nothing is sent at 150 ms after release; by 210 ms the next request carries an AF
        // trigger start, which begins the shot.
        idleFor(150)
        assertEquals(before, requests.size)
        idleFor(60)
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, requests[before].get(CaptureRequest.CONTROL_AF_TRIGGER))
        activity.awaitPhoto()
    }

    /** The precapture steps as the preview results drive them, after an AF trigger (state 1). */
    @Test
    fun precaptureWaitsForFocusThenExposureThenFlash() {
        val activity = launch()
        val callback = ReflectionHelpers.getField<CameraCaptureSession.CaptureCallback>(activity, "captureCallback")
        val session = ReflectionHelpers.getField<CameraCaptureSession>(activity, "mSession")
        // Builds a capture result with only the given AF, AE and flash states and delivers it to
        // the activity's callback as if it came from the last request.
        fun frame(af: Int?, ae: Int?, flash: Int? = null) {
            val result = ShadowTotalCaptureResult.newTotalCaptureResult()
            val shadow = Shadow.extract<ShadowCaptureResult>(result)
            af?.let { shadow.set(CaptureResult.CONTROL_AF_STATE, it) }
            ae?.let { shadow.set(CaptureResult.CONTROL_AE_STATE, it) }
            flash?.let { shadow.set(CaptureResult.FLASH_STATE, it) }
            callback.onCaptureCompleted(session, requests.last(), result)
        }
        activity.state = 1
        // While AF is still scanning, state stays 1.
        frame(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_SEARCHING)
        assertEquals(1, activity.state)
        // A locked AF, even not focused, moves to state 2 and sends an AE precapture trigger.
        frame(CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_SEARCHING)
        assertEquals(2, activity.state)
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, requests.last().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER))
        // AE needs the flash: state 2 holds while it charges and moves to 3 once it is ready.
        frame(null, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED, CaptureResult.FLASH_STATE_CHARGING)
        assertEquals(2, activity.state)
        frame(null, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED, CaptureResult.FLASH_STATE_READY)
        assertEquals(3, activity.state)
        activity.state = 1
        // A result with no AF and no AE state does not hold state 1; it goes straight to 3.
        frame(null, null)
        assertEquals(3, activity.state)
    }

    @Test
    fun jpegOrientationFollowsTheDeviceAndTheLens() {
        val activity = launch()
        val orientation = ReflectionHelpers.getField<OrientationEventListener>(activity, "orientationEventListener")
        // Device at 270 with the back lens gives JPEG orientation 0.
        orientation.onOrientationChanged(270)
        activity.click(R.id.shutter_button)
        assertEquals(0, stillOrientation())
        activity.click(R.id.change_camera_button)
        // On the front lens a device reading of 100 gives 180; the 1500 ms idle lets the first
        // front shot finish before the second.
        orientation.onOrientationChanged(100)
        activity.click(R.id.shutter_button)
        idleFor(1500)
        activity.click(R.id.shutter_button)
        assertEquals(listOf(0, 180, 180), requests.mapNotNull { it.get(CaptureRequest.JPEG_ORIENTATION) })
    }

    @Test
    fun switchCameraResetsZoomAndIsRememberedAcrossStop() {
        val controller = AppStart.launch()
        val activity = controller.get() as CameraActivity
        val bar = activity.findViewById<SeekBar>(R.id.zoomBar)
        // Zooms to progress 100 before switching lens.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 100, true)
        activity.click(R.id.change_camera_button)
        // The front camera opens at zoom 0 with no crop region.
        assertEquals("1", ShadowStubCaptureSession.cameraId())
        assertEquals(0, bar.progress)
        assertNull(requests.last().get(CaptureRequest.SCALER_CROP_REGION))
        // After pause and stop the recorded camera id is cleared, so the "1" read after restart
        // comes from reopening the front camera.
        controller.pause().stop()
        ShadowStubCaptureSession.reset()
        controller.restart().resume()
        idle()
        assertEquals("1", ShadowStubCaptureSession.cameraId())
    }

    @Test
    fun zoomBarAndPinchCropTheSensorWithinMaxZoom() {
        val activity = launch()
        val bar = activity.findViewById<SeekBar>(R.id.zoomBar)
        // The zoom bar runs from 0 to 300.
        assertEquals(300, bar.max)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 100, true)
        // Progress 100 crops a 2000x1500 region centred on (2000, 1500).
        assertEquals(Rect(1000, 750, 3000, 2250), requests.last().get(CaptureRequest.SCALER_CROP_REGION))

        val preview = activity.findViewById<View>(R.id.surfaceView)
        // Spreading two fingers from 180 to 300 px in 100 moves drives the bar to its maximum; the
        // crop stays centred at x 2000 and is expected to be 1000 to 1100 wide, about half the
        // width at progress 100.
        pinch(preview, 160f, 200f, 180f, 300f, 100)
        assertEquals(300, bar.progress)
        val crop = requests.last().get(CaptureRequest.SCALER_CROP_REGION)!!
        assertTrue(crop.toString(), crop.width() in 1000..1100 && crop.centerX() == 2000)
        // Pinching back from 300 to 180 in 150 moves returns the bar to 0.
        pinch(preview, 160f, 200f, 300f, 180f, 150)
        assertEquals(0, bar.progress)
    }

    @Test
    fun facesAreOutlinedAndCleared500msAfterTheLastFrameWithFaces() {
        val activity = launch()
        // A face rect reported by the session is outlined and also becomes the metering rectangle.
        ShadowStubCaptureSession.showFaces(Rect(1000, 1000, 2000, 2000))
        idle()
        assertTrue(activity.faceView.getFaceVisibility())
        assertEquals(Rect(1000, 1000, 2000, 2000), activity.meteringRectangle!!.rect)
        // A result with no faces does not clear the outline at once: it is still shown at 450 ms
        // and gone by 510 ms.
        ShadowStubCaptureSession.showFaces()
        idle()
        idleFor(450)
        assertTrue(activity.faceView.getFaceVisibility())
        idleFor(60)
        assertFalse(activity.faceView.getFaceVisibility())
    }

    @Test
    fun selfieModeCountsDownAndShootsWhenTheFacesFitTheFrame() {
        val activity = launch()
        val toggle = activity.findViewById<ToggleButton>(R.id.selfie_button)
        toggle.performClick()
        // After 400 ms the shutter button has faded out and the target frame is added to the
        // container.
        idleFor(400)
        assertEquals(0f, activity.findViewById<View>(R.id.shutter_button).alpha)
        assertSame(activity.findViewById(R.id.container), activity.targetView.parent)
        // A face covering the whole 4000x3000 region fits the frame, so selfie mode ends and the
        // phone vibrates for 100 ms.
        ShadowStubCaptureSession.showFaces(Rect(0, 0, 4000, 3000))
        idle()
        assertFalse(activity.selfieMode)
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        assertEquals(100, vibrator.milliseconds)
        val sounds = shadowOf(ReflectionHelpers.getField<android.media.SoundPool>(activity, "soundPool"))
        // Within 2300 ms the countdown beep plays; the shot then vibrates for 200 ms, unchecks the
        // toggle and removes the target frame.
        idleFor(2300)
        assertTrue(sounds.wasResourcePlayed(R.raw.beep))
        activity.awaitPhoto()
        assertEquals(200, vibrator.milliseconds)
        assertFalse(toggle.isChecked)
        assertNull(activity.targetView.parent)
    }

    @Test
    fun targetFrameMovesOnlyAfterALongPress() {
        val activity = launch()
        activity.findViewById<View>(R.id.selfie_button).performClick()
        idleFor(400)
        val target = activity.targetView
        val start = target.getRectF()
        assertTrue(start.width() > 0)
        // A drag without a long press leaves the frame where it was.
        touch(target, MotionEvent.ACTION_DOWN, 160f, 235f)
        touch(target, MotionEvent.ACTION_MOVE, 200f, 300f)
        touch(target, MotionEvent.ACTION_UP, 200f, 300f)
        assertEquals(start, target.getRectF())

        val down = SystemClock.uptimeMillis()
        touch(target, MotionEvent.ACTION_DOWN, 160f, 235f, down)
        // Holding past the long-press timeout lets the next moves drag the frame: a move of (+10,
        // −20) shifts its left and top by that much.
        idleFor(ViewConfiguration.getLongPressTimeout() + 100L)
        touch(target, MotionEvent.ACTION_MOVE, 170f, 215f, down)
        assertEquals(start.left + 10, target.getRectF().left)
        assertEquals(start.top - 20, target.getRectF().top)
        // Dragging far to the right stops the frame's right edge at the view's width.
        touch(target, MotionEvent.ACTION_MOVE, 1000f, 215f, down)
        assertEquals(target.width.toFloat(), target.getRectF().right)
        touch(target, MotionEvent.ACTION_UP, 1000f, 215f, down)
        val moved = target.getRectF()
        // Once released, a new drag without a long press moves nothing again.
        touch(target, MotionEvent.ACTION_DOWN, 100f, 200f)
        touch(target, MotionEvent.ACTION_MOVE, 50f, 100f)
        assertEquals(moved, target.getRectF())
    }

    @Test
    fun galleryButtonViewsTheNewestPhotoThroughTheFileProvider() {
        val activity = launch()
        // The second file has the later modification time and is the one the button opens.
        writeJpeg("20200101_000000.jpg", modified = 1_000_000)
        val newest = writeJpeg("20200102_000000.jpg", modified = 2_000_000)
        activity.click(R.id.gallery_button)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("image/*", intent.type)
        // The photo goes out as a content URI from the app's FileProvider rather than a file URI.
        assertEquals("com.calnelia.selfiecam.genericfileprovider", intent.data!!.authority)
        assertTrue(intent.data!!.path!!.endsWith(newest.name))
        val viewers = activity.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name }
        // Both gallery activities in the app resolve this view intent.
        assertEquals(setOf("com.calnelia.selfiecam.activity.GalleryActivity", "com.calnelia.selfiecam.MyGallery"), viewers.toSet())
    }

    @Test
    fun exitButtonFinishes() {
        val activity = launch()
        activity.click(R.id.exit_button)
        assertTrue(activity.isFinishing)
    }
}
