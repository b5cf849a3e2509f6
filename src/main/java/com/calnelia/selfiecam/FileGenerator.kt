package com.calnelia.selfiecam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Image
import android.os.AsyncTask
import com.calnelia.selfiecam.interfaces.FileGeneratedInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saves an image to device storage. Invoked after a picture is taken.
 */
class FileGenerator(private val fileGeneratedInterface: FileGeneratedInterface, private val folder: File): AsyncTask<Image, Void, Bitmap>() {

    private lateinit var dest: File

    /**
     * Only the first image is used. Names have one-second resolution, so two captures in the same
     * second write the same file and the later replaces the earlier. A failed write gives null.
     */
    override fun doInBackground(vararg images: Image): Bitmap? {
        val image = images[0]
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

        val filename = "$timestamp.jpg"
        dest = File(folder, filename)
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())

        buffer.get(bytes)

        val bitmapOptions: BitmapFactory.Options = BitmapFactory.Options()
        // Decodes at 1/8 per side, e.g. 4000x3000 becomes 500x375; the file still gets the full
        // bytes.
        bitmapOptions.inSampleSize = 8
        var bitmap: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bitmapOptions)

        var output: FileOutputStream? = null

        try {
            output = FileOutputStream(dest)
            output.write(bytes)
        } catch (e: IOException) {
            e.printStackTrace()
            bitmap = null
        } finally {
            if (null != output) {
                try {
                    output.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            // Closed in finally so the image is released even when the write fails.
            image.close()
        }

        return bitmap
    }

    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)
        // Runs on the main thread after doInBackground has set dest; only a written file is
        // reported.
        if (result != null)
            fileGeneratedInterface.onFileGenerated(result, dest)
    }
}
