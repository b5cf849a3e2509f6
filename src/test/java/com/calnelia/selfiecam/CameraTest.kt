/*
 * Checks how Camera reads camera characteristics, picks a preview size and builds the matrix that
 * turns sensor coordinates into preview coordinates. Each test starts from StubCameras
 * characteristics, may edit them through their Robolectric shadow, and only then constructs the
 * Camera.
 */
package com.calnelia.selfiecam

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import android.util.Size
import com.calnelia.selfiecam.stubs.StubCameras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

/** A device that lists YUV_420_888 before JPEG. */
@Implements(StreamConfigurationMap::class)
class ShadowYuvFirstMap {
    /**
     * Returns YUV_420_888 before JPEG, so the test that installs this shadow checks that the JPEG
     * size is still found when it is not listed first.
     */
    @Implementation
    fun getOutputFormats() = intArrayOf(ImageFormat.YUV_420_888, ImageFormat.JPEG)
}

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * The change block runs on the shadow of the characteristics before the Camera is constructed,
     * so its edits are already in place when the Camera reads them.
     */
    private fun camera(facing: Int = CameraCharacteristics.LENS_FACING_BACK, orientation: Int = 90,
                       change: ShadowCameraCharacteristics.() -> Unit = {}): Camera {
        val characteristics = StubCameras.characteristics(facing, orientation)
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).change()
        return Camera(characteristics)
    }

    /**
     * Maps the rect through faceMatrix in place and returns it, so a test can compare where sensor
     * bounds land on the preview.
     */
    private fun Camera.map(left: Float, top: Float, right: Float, bottom: Float) =
            RectF(left, top, right, bottom).also { faceMatrix.mapRect(it) }

    @Test
    fun readsTheCharacteristicsThatTheShotsNeed() {
        val camera = camera()
        assertEquals(Size(640, 480), camera.jpegImageSize)
        assertEquals(Range(15, 30), camera.bestPreviewFps)
        assertTrue(camera.hasAutoFocus && camera.faceSceneMode && camera.hasFlash)
        // A front lens whose only AF mode is continuous picture and that lists no scene modes; the
        // test expects all three flags to read false for it.
        val plain = camera(CameraCharacteristics.LENS_FACING_FRONT) {
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, null)
        }
        assertFalse(plain.hasAutoFocus || plain.faceSceneMode || plain.hasFlash)
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, plain.type)
    }

    @Test
    @Config(shadows = [ShadowYuvFirstMap::class])
    fun jpegSizesListedAfterThePreviewSizesAreRead() {
        assertEquals(Size(640, 480), camera().jpegImageSize)
    }

    @Test
    fun previewSizeMatchesTheSensorRatioElseTheLargestThatFits() {
        val camera = camera()
        // For a 470x320 area the expected size is 320x240, and for 1000x1000 it is 640x480, the
        // same as the JPEG size.
        camera.setBestPreviewSize(470f, 320f)
        assertEquals(Size(320, 240), camera.bestPreviewSize)
        camera.setBestPreviewSize(1000f, 1000f)
        assertEquals(Size(640, 480), camera.bestPreviewSize)
        // With a 16:9 sensor rect the test still expects 320x240 for a 320x470 area, and Size(0,
        // 0) for 100x100, where no size fits.
        camera.sensorRect = Rect(0, 0, 4000, 2250)
        camera.setBestPreviewSize(320f, 470f)
        assertEquals(Size(320, 240), camera.bestPreviewSize)
        camera.setBestPreviewSize(100f, 100f)
        assertEquals(Size(0, 0), camera.bestPreviewSize)
    }

    @Test
    fun faceMatrixTurnsSensorBoundsOntoThePreview() {
        val back = camera()
        // The 400x300 sensor rect lands as a rect 30 wide and 40 high, so width and height swap at
        // orientation 90; the front lens at 270 puts it at 380 to 420 instead of 20 to 60.
        back.setFaceMatrix(300f, 400f, 20f, 0f)
        assertEquals(RectF(270f, 20f, 300f, 60f), back.map(0f, 0f, 400f, 300f))

        val front = camera(CameraCharacteristics.LENS_FACING_FRONT, 270)
        front.setFaceMatrix(300f, 400f, 20f, 0f)
        assertEquals(RectF(270f, 380f, 300f, 420f), front.map(0f, 0f, 400f, 300f))

        val landscape = camera(orientation = 0)
        landscape.setFaceMatrix(400f, 300f, 0f, 10f)
        // At orientation 0 nothing swaps: the rect stays 40 by 30, shifted to (10, 0).
        assertEquals(RectF(10f, 0f, 50f, 30f), landscape.map(0f, 0f, 400f, 300f))
    }
}
