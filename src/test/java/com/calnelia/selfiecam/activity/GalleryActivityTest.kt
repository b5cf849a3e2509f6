/*
 * Robolectric tests that drive GalleryActivity over three JPEG files written by writeJpeg, with
 * native graphics so decoding and drawing are real. They cover newest-first paging, zoom on
 * PinchToZoomImageView by double tap, pinch and fling, delete with confirmation, sharing through a
 * content URI, and the icon bar that hides itself. open() and the extension properties find the
 * pager, the adapter's file list, the current page by its file tag and that page's image. JUnit 4
 * makes a new instance per test, so photos is written again before every test.
 * awaitBackgroundTasks drains loads after each test.
 */
package com.calnelia.selfiecam.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.provider.OpenableColumns
import android.support.v4.view.ViewPager
import android.view.View
import com.calnelia.selfiecam.FullScreenPageAdapter
import com.calnelia.selfiecam.LoadImageAsync
import com.calnelia.selfiecam.R
import com.calnelia.selfiecam.awaitBackgroundTasks
import com.calnelia.selfiecam.awaitMain
import com.calnelia.selfiecam.doubleTap
import com.calnelia.selfiecam.forgetFileProviderRoots
import com.calnelia.selfiecam.idle
import com.calnelia.selfiecam.idleFor
import com.calnelia.selfiecam.interfaces.OnImageLoadedInterface
import com.calnelia.selfiecam.photoFolder
import com.calnelia.selfiecam.pinch
import com.calnelia.selfiecam.drawMatrix
import com.calnelia.selfiecam.scale
import com.calnelia.selfiecam.view.PinchToZoomImageView
import com.calnelia.selfiecam.writeJpeg
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryActivityTest {
    /**
     * The three names and modified times give the same order: photos[1] (3,000,000), then
     * photos[2], then photos[0]. So the tests do not tell whether the gallery sorts by name or by
     * time.
     */
    private val photos = listOf(
            writeJpeg("20200101_000000.jpg", 640, 480, modified = 1_000_000),
            writeJpeg("20200103_000000.jpg", 640, 480, modified = 3_000_000),
            writeJpeg("20200102_000000.jpg", 640, 480, modified = 2_000_000))

    @Before
    fun forgetRoots() = forgetFileProviderRoots()

    @After
    fun drain() = awaitBackgroundTasks()

    private fun open(): GalleryActivity {
        val activity = Robolectric.buildActivity(GalleryActivity::class.java, Intent(Intent.ACTION_VIEW)).setup().get()
        // Pages carry their file as tag, so a non-null view means the first photo has loaded;
        // without this wait, image and page could be null.
        awaitMain { activity.pager.findViewWithTag<View>(activity.files[0]) != null }
        return activity
    }

    private val GalleryActivity.pager get() = findViewById<ViewPager>(R.id.galleryViewPager)

    private val GalleryActivity.files get() = (pager.adapter as FullScreenPageAdapter).fileList

    /**
     * Null while the current page's photo has not loaded yet, so callers wait for the tag first.
     */
    private val GalleryActivity.page get() = pager.findViewWithTag<View>(files[pager.currentItem])

    /**
     * The !! throws if the page has not loaded.
     */
    private val GalleryActivity.image get() = page.findViewById<PinchToZoomImageView>(R.id.galleryItemImage)!!

    @Test
    fun pagesThePhotosNewestFirst() {
        val activity = open()
        assertEquals(listOf(photos[1], photos[2], photos[0]), activity.files)
        assertEquals(1f, activity.page.scaleX)
        activity.pager.currentItem = 1
        awaitMain { activity.pager.findViewWithTag<View>(photos[2]) != null }
        idle()
        val image = activity.image
        // Maps the drawable's full intrinsic bounds through the draw matrix; lying inside the
        // view's bounds means the photo is fitted, not cropped.
        val drawn = RectF(0f, 0f, image.drawable.intrinsicWidth.toFloat(), image.drawable.intrinsicHeight.toFloat())
        image.drawMatrix.mapRect(drawn)
        assertTrue(RectF(0f, 0f, image.width.toFloat(), image.height.toFloat()).contains(drawn))
    }

    @Test
    fun doubleTapZoomsInToMaxThenBackToFit() {
        val activity = open()
        val image = activity.image
        val fit = Matrix(image.drawMatrix)
        var posted = false
        // A 100 ms post that must have run by the end of idleFor(1000) shows other main-thread
        // messages still run while the zoom animates.
        activity.findViewById<View>(R.id.galleryDelete).postDelayed({ posted = true }, 100)
        doubleTap(image, 100f, 100f)
        idleFor(1000)
        assertTrue(image.scale >= 5)
        assertTrue(posted)
        doubleTap(image, 100f, 100f)
        idleFor(1000)
        // Matrix equality compares all nine values, so the second double tap must land exactly on
        // the fit matrix, with no drift.
        assertEquals(fit, image.drawMatrix)
    }

    @Test
    fun pinchStaysBetweenFitAndMaxZoom() {
        val image = open().image
        val fit = Matrix(image.drawMatrix)
        pinch(image, 160f, 235f, 180f, 300f, 20)
        assertTrue(image.scale > 1.2f)
        // The same pinch with the far points swapped zooms out harder than the first zoomed in,
        // and the matrix must stop at fit, not below it.
        pinch(image, 160f, 235f, 300f, 180f, 40)
        assertEquals(fit, image.drawMatrix)
        image.zoomIn()
        idleFor(1000)
        // zoomIn animates to the maximum scale, which must fall between 5 and 5.5.
        assertTrue(image.scale in 5f..5.5f)
    }

    @Test
    fun flingKeepsTheZoomedPhotoOverTheWholeView() {
        val image = open().image
        doubleTap(image, 160f, 235f)
        idleFor(1000)
        // Maps the rect 0,0,320,240 through the current matrix after every fling.
        fun shown() = RectF(0f, 0f, 320f, 240f).also { image.drawMatrix.mapRect(it) }
        image.fling(-3000f, -3000f)
        idleFor(3000)
        // After flinging toward the top left, the image's left and top edges stop at the view's
        // 0,0 instead of sliding past it.
        assertEquals(0f, shown().left)
        assertEquals(0f, shown().top)
        image.fling(3000f, 3000f)
        idleFor(3000)
        // The opposite fling pins the right and bottom edges at 320 and 470.
        assertEquals(320f, shown().right, 1e-3f)
        assertEquals(470f, shown().bottom, 1e-3f)
    }

    @Test
    fun aPageLeftBeforeItsPhotoLoadsAddsNoView() {
        val activity = open()
        // Jumps to the last page, which holds photos[0], the oldest, and straight back without
        // smooth scrolling, so that page's load is still running when it is left.
        activity.pager.setCurrentItem(2, false)
        activity.pager.setCurrentItem(0, false)
        awaitBackgroundTasks()
        idle()
        // Once the background load has finished and its result has been posted, no view tagged
        // photos[0] may appear in the pager.
        assertNull(activity.pager.findViewWithTag<View>(photos[0]))
    }

    @Test
    fun aFileThatDoesNotDecodeReachesNoListener() {
        // Sixteen zero bytes are no image, so decoding must fail.
        photos[0].writeBytes(ByteArray(16))
        val task = LoadImageAsync(object : OnImageLoadedInterface {
            // Any delivery of a bitmap fails the test.
            override fun onImageLoaded(bitmap: Bitmap) = fail()
        }).execute(photos[0].absolutePath)
        assertNull(task.get())
        // Runs any result that was posted, so a stray listener call would reach fail() here.
        idle()
    }

    @Test
    fun withNoFolderThereIsNothingToShare() {
        photoFolder.deleteRecursively()
        // Built directly because open() reads files[0], which does not exist for an empty list.
        val activity = Robolectric.buildActivity(GalleryActivity::class.java, Intent(Intent.ACTION_VIEW)).setup().get()
        assertTrue(activity.files.isEmpty())
        activity.findViewById<View>(R.id.galleryShare).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deleteAfterConfirmDropsTheCurrentPhoto() {
        val activity = open()
        activity.findViewById<View>(R.id.galleryDelete).performClick()
        // The positive button confirms; the current page is photos[1], the newest.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(photos[1].exists())
        // The remaining photos keep their newest-first order, and paging stays on.
        assertEquals(listOf(photos[2], photos[0]), activity.files)
        assertTrue(activity.pager.isEnabled)
    }

    @Test
    fun deletingTheLastPhotoTurnsPagingOff() {
        // Leaves only photos[0], so it is the last photo shown.
        photos.drop(1).forEach { it.delete() }
        val activity = open()
        activity.findViewById<View>(R.id.galleryDelete).performClick()
        // The negative button cancels, and the file must survive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(photos[0].exists())
        activity.findViewById<View>(R.id.galleryDelete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.files.isEmpty())
        assertFalse(activity.pager.isEnabled)
    }

    @Test
    fun shareGivesAReadableContentUri() {
        val activity = open()
        activity.findViewById<View>(R.id.galleryShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val resolver = activity.contentResolver
        // The URI must resolve through the app's content provider: type, display name, size and
        // bytes all match the newest photo's file.
        assertEquals("image/jpeg", resolver.getType(uri))
        resolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(photos[1].name, it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(photos[1].length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertArrayEquals(photos[1].readBytes(), resolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun iconsHideAfter5sAndATapTogglesThem() {
        val activity = open()
        val delete = activity.findViewById<View>(R.id.galleryDelete)
        // At 4.9 s the icons are still in place; by 5.2 s they are moved by the dimension
        // gallery_icons_translation.
        idleFor(4900)
        assertEquals(0f, delete.translationY)
        idleFor(300)
        val hidden = activity.resources.getDimension(R.dimen.gallery_icons_translation)
        assertEquals(hidden, delete.translationY)
        // A tap on the photo brings the icons back within 300 ms.
        activity.image.performClick()
        idleFor(300)
        assertEquals(0f, delete.translationY)
        activity.findViewById<View>(R.id.galleryBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
