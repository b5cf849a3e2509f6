package com.calnelia.selfiecam

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.view.MotionEvent
import android.view.View
import com.calnelia.selfiecam.view.PinchToZoomImageView
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/** Helpers shared by the tests: the looper, the photo folder and touch gestures. */
val photoFolder: File
    get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SelfieCam")

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Idles the main looper until [done] holds, while background tasks run. */
fun awaitMain(done: () -> Boolean) {
    repeat(300) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * Waits until no AsyncTask runs: a decode still running when the JVM exits aborts Robolectric's
 * native graphics.
 */
fun awaitBackgroundTasks() {
    val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
    awaitMain { pool.activeCount == 0 && pool.queue.isEmpty() }
}

/** FileProvider keeps the roots it found first, but each test has a storage folder of its own. */
fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()

fun writeJpeg(name: String, width: Int = 64, height: Int = 48, modified: Long = 0): File {
    photoFolder.mkdirs()
    val file = File(photoFolder, name)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.GRAY)
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    if (modified > 0) file.setLastModified(modified)
    return file
}

fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis(), time: Long = downTime) {
    view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0))
}

fun doubleTap(view: View, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    touch(view, MotionEvent.ACTION_DOWN, x, y, t)
    touch(view, MotionEvent.ACTION_UP, x, y, t, t + 50)
    touch(view, MotionEvent.ACTION_DOWN, x, y, t + 150)
    touch(view, MotionEvent.ACTION_UP, x, y, t + 150, t + 200)
}

/** Two fingers on a horizontal line through (x, y), their distance going from [from] to [to]. */
fun pinch(view: View, x: Float, y: Float, from: Float, to: Float, steps: Int) {
    val t = SystemClock.uptimeMillis()
    val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    fun event(action: Int, spread: Float, pointers: Int, step: Int): MotionEvent {
        val coords = Array(2) { MotionEvent.PointerCoords().apply { this.x = x + (it * 2 - 1) * spread / 2; this.y = y } }
        return MotionEvent.obtain(t, t + step * 10L, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }
    val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
    view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1, 0))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, from, 2, 0))
    for (i in 1..steps) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * i / steps, 2, i))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, to, 2, steps + 1))
    view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1, steps + 2))
}

/** The matrix that a PinchToZoomImageView draws its bitmap with, and its scale. */
val PinchToZoomImageView.drawMatrix: Matrix
    get() = PinchToZoomImageView::class.java.getDeclaredField("mMatrix").apply { isAccessible = true }.get(this) as Matrix

val PinchToZoomImageView.scale: Float
    get() = FloatArray(9).also { drawMatrix.getValues(it) }[Matrix.MSCALE_X]
