/*
 * Runs MyGallery on a real photo folder and checks paging, decoding, the bars, the slideshow, EXIF
 * details and the edit, share and delete actions. Each test writes its files before open(), which
 * builds the activity and waits until the first pages hold decoded bitmaps. Private fields and
 * views are read by name through reflection, and the popup menu and dialogs are driven through
 * Robolectric shadows. drain waits for background decodes after every test.
 */
package com.calnelia.selfiecam

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Timer
import kotlin.concurrent.timerTask

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyGalleryTest {
    /**
     * Runs after every test so that no decode is left running.
     */
    @After
    fun drain() = awaitBackgroundTasks()

    private lateinit var controller: ActivityController<MyGallery>

    private fun open(): MyGallery {
        // setup() takes the activity through create, start, resume and visible, with an
        // ACTION_VIEW intent.
        controller = Robolectric.buildActivity(MyGallery::class.java, Intent(Intent.ACTION_VIEW)).setup()
        val gallery = controller.get()
        val names = gallery.field<List<String>>("listFiles")
        // Waits until the pages for the first two file names have a bitmap; with an empty folder
        // there is nothing to decode, so the wait is skipped.
        if (names.isNotEmpty()) awaitMain { names.take(2).all { gallery.page(it)?.field<Bitmap?>("bitmap") != null } }
        return gallery
    }

    /**
     * Reads a private field by name; the unchecked cast to T only fails where the value is used.
     */
    private fun <T> Any.field(name: String): T = ReflectionHelpers.getField(this, name)

    private val MyGallery.pager get() = field<ViewPager>("pager")

    /**
     * Pages are tagged with their file name; the result is null for a page the pager has not
     * built.
     */
    private fun MyGallery.page(name: String) = pager.findViewWithTag<View>(name)

    private fun MyGallery.click(button: String) = field<View>(button).performClick()

    /**
     * Switches the qualifiers to landscape, delivers the change through the controller, then idles
     * so the work it posts runs.
     */
    private fun rotate() {
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        idle()
    }

    /**
     * Looks only at the direct children of R.id.layout for a TextView with exactly this text.
     */
    private fun MyGallery.shows(text: String): Boolean {
        val layout = findViewById<ViewGroup>(R.id.layout)
        return (0 until layout.childCount).map { layout.getChildAt(it) }.any { it is TextView && it.text == text }
    }

    /**
     * Writes the tags into the file itself; saveAttributes rewrites the JPEG in place.
     */
    private fun exif(file: File, vararg tags: Pair<String, String>) {
        val exif = ExifInterface(file.absolutePath)
        tags.forEach { exif.setAttribute(it.first, it.second) }
        exif.saveAttributes()
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Opens the popup with the conf button, then calls its item listener directly instead of
     * tapping a shown menu.
     */
    private fun menu(gallery: MyGallery, item: Int) {
        gallery.click("conf")
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    @Test
    fun pagesPhotosTurnedByExifAndVideosWithAPlayMark() {
        // EXIF orientation 6 on a 64x48 JPEG; the page's bitmap is expected to be 48 wide and 64
        // high.
        exif(writeJpeg("a.jpg"), ExifInterface.TAG_ORIENTATION to "6")
        // The video file holds 16 zero bytes; the frame registered for its path is what the media
        // retriever returns as its picture.
        val video = File(photoFolder, "b.mp4").apply { writeBytes(ByteArray(16)) }
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        val gallery = open()
        assertEquals("1/2", gallery.field<TextView>("photoCounter").text)
        assertEquals(48, gallery.page("a.jpg").field<Int>("bitmapWidth"))
        assertEquals(64, gallery.page("a.jpg").field<Int>("bitmapHeight"))

        val videoPage = gallery.page("b.mp4")
        // A down and up at (160, 235) on the video page starts a viewer for the file with type
        // video/mp4.
        touch(videoPage, MotionEvent.ACTION_DOWN, 160f, 235f)
        touch(videoPage, MotionEvent.ACTION_UP, 160f, 235f)
        val player = shadowOf(gallery).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals("video/mp4", player.type)
        assertEquals(Uri.fromFile(video), player.data)

        rotate()
        // After the switch to landscape, the same spot with its coordinates swapped still starts
        // the viewer.
        touch(videoPage, MotionEvent.ACTION_DOWN, 235f, 160f)
        touch(videoPage, MotionEvent.ACTION_UP, 235f, 160f)
        assertEquals(Uri.fromFile(video), shadowOf(gallery).nextStartedActivity.data)
    }

    @Test
    fun pagesThatDoNotDecodeStayBlankThroughARotation() {
        // b.jpg holds 16 bytes that do not decode, and a.jpg is deleted after the list was read,
        // so the gallery still counts four entries.
        listOf("d.jpg", "c.jpg").forEach { writeJpeg(it) }
        File(photoFolder, "b.jpg").writeBytes(ByteArray(16))
        val removed = writeJpeg("a.jpg")
        val gallery = open()
        removed.delete()
        gallery.pager.setCurrentItem(2, false)
        // Moving to item 2 builds new pages; their decodes run on the AsyncTask pool and post
        // results to the main looper, so both must be drained.
        awaitBackgroundTasks()
        idle()
        assertNull(gallery.page("b.jpg").field<Bitmap?>("bitmap"))
        rotate()
        // The current position survives the rotation: item 2 of 4.
        assertEquals("3/4", gallery.field<TextView>("photoCounter").text)
    }

    @Test
    fun anEmptyFolderSaysNoPictures() {
        val gallery = open()
        // With no files the gallery shows NO PICTURES, the pager is disabled, and modify, map and
        // details start nothing.
        assertTrue(gallery.shows("NO PICTURES"))
        assertFalse(gallery.pager.isEnabled)
        gallery.click("modify")
        gallery.click("viewInMap")
        menu(gallery, R.id.detail)
        assertNull(shadowOf(gallery).nextStartedActivity)
    }

    @Test
    fun backAndForwardTurnPagesAndTheBarsHideAfter4s() {
        listOf("a.jpg", "b.jpg", "c.jpg").forEach { writeJpeg(it) }
        val gallery = open()
        // Each step idles 1000 ms so the page scroll completes before the pager position is read.
        gallery.click("forward")
        idleFor(1000)
        assertEquals(1, gallery.pager.currentItem)
        assertEquals(View.VISIBLE, gallery.field<View>("back").visibility)
        // A long click jumps to the last of the three pages, where forward is hidden; a long click
        // on back returns to the first.
        gallery.field<View>("forward").performLongClick()
        idleFor(1000)
        assertEquals(2, gallery.pager.currentItem)
        assertEquals(View.INVISIBLE, gallery.field<View>("forward").visibility)
        gallery.field<View>("back").performLongClick()
        idleFor(1000)
        assertEquals(0, gallery.pager.currentItem)

        // After 4000 ms more the bottom bar hides; a touch down on a page shows it again.
        idleFor(4000)
        assertEquals(View.INVISIBLE, gallery.field<LinearLayout>("linearLayoutBottom").visibility)
        touch(gallery.page("c.jpg"), MotionEvent.ACTION_DOWN, 100f, 100f)
        assertEquals(View.VISIBLE, gallery.field<LinearLayout>("linearLayoutBottom").visibility)
    }

    @Test
    fun slideshowTurnsPagesAtTheIntervalSetInTheMenu() {
        listOf("a.jpg", "b.jpg").forEach { writeJpeg(it) }
        val gallery = open()
        menu(gallery, R.id.time)
        // The interval dialog offers 1 to 10 and stores the choice under slideshow in the
        // activity's preferences.
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as NumberPicker
        assertEquals(1, picker.minValue)
        assertEquals(10, picker.maxValue)
        picker.value = 7
        confirm()
        assertEquals(7, gallery.getPreferences(0).getInt("slideshow", 0))

        gallery.click("play")
        // The slideshow timer runs on its own thread in real time, so the test sleeps to let it
        // post a page turn, then idles the main looper to run it.
        Thread.sleep(300)
        idleFor(1000)
        assertEquals(1, gallery.pager.currentItem)
        assertEquals(View.INVISIBLE, gallery.field<LinearLayout>("linearLayoutTop").visibility)
        // A touch stops the slideshow and clears the timer field.
        touch(gallery.page("a.jpg"), MotionEvent.ACTION_DOWN, 100f, 100f)
        assertNull(gallery.field<Any?>("timer"))

        gallery.click("play")
        val timer = gallery.field<Timer>("timer")
        controller.pause().stop().destroy()
        // After destroy the timer is cancelled, and java.util.Timer throws IllegalStateException
        // when a task is scheduled on a cancelled timer.
        assertThrows(IllegalStateException::class.java) { timer.schedule(timerTask {}, 0) }
    }

    @Test
    fun detailsFromExifAndTheMapFromGpsTags() {
        val located = writeJpeg("b.jpg")
        // 45°30'36" S is -(45 + 30/60 + 36/3600) = -45.51, and 9°15'0" W is -9.25, the values
        // expected in the geo URI.
        exif(located, ExifInterface.TAG_MAKE to "Calnelia", ExifInterface.TAG_GPS_LATITUDE to "45/1,30/1,36/1",
                ExifInterface.TAG_GPS_LATITUDE_REF to "S", ExifInterface.TAG_GPS_LONGITUDE to "9/1,15/1,0/1",
                ExifInterface.TAG_GPS_LONGITUDE_REF to "W")
        writeJpeg("a.jpg")
        val gallery = open()
        menu(gallery, R.id.detail)
        val details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        assertEquals("Manufacturer: Calnelia", (details.getChildAt(0) as TextView).text)
        // Child 7 gives the size as length / 1000 with integer division.
        assertEquals("File dimension: ${located.length() / 1000} Kb", (details.getChildAt(7) as TextView).text)

        gallery.click("viewInMap")
        assertEquals(Uri.parse("geo:0,0?q=-45.51,-9.25(here)"), shadowOf(gallery).nextStartedActivity.data)
        // Item 0 is the located photo, as the geo URI shows; item 1 has no GPS tags, so a toast
        // appears and no map opens.
        gallery.pager.currentItem = 1
        gallery.click("viewInMap")
        assertEquals("Tag GPS not present", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editShareAndDeleteTheCurrentPhoto() {
        val photo = writeJpeg("a.jpg")
        val gallery = open()
        // Edit sends the file URI both as data and as EXTRA_OUTPUT, so the editor writes back over
        // the same photo.
        gallery.click("modify")
        val edit = shadowOf(gallery).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, edit.action)
        assertEquals(Uri.fromFile(photo), edit.data)
        assertEquals(Uri.fromFile(photo), edit.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))

        gallery.click("share")
        // Share starts a chooser; the ACTION_SEND intent with the stream is inside its
        // EXTRA_INTENT.
        val share = shadowOf(gallery).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // Delete only removes the file after the dialog is confirmed, and the gallery then falls
        // back to NO PICTURES.
        gallery.click("delete")
        confirm()
        assertFalse(photo.exists())
        assertTrue(gallery.shows("NO PICTURES"))
    }
}
