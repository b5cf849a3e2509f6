package com.calnelia.selfiecam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import com.calnelia.selfiecam.interfaces.OnImageLoadedInterface

class LoadImageAsync(val listener: OnImageLoadedInterface) :  AsyncTask<String, Void, Bitmap>() {



    override fun doInBackground(vararg params: String): Bitmap? {

        val bmOptions = BitmapFactory.Options()
        // The image is decoded at half its width and half its height, so 4000x3000 becomes
        // 2000x1500, a quarter of the pixels.
        bmOptions.inSampleSize = 2
        return BitmapFactory.decodeFile(params[0], bmOptions)
    }

    /**
     * This runs on the main thread, so the listener may touch views. A file that does not decode
     * gives null, and the listener is not called.
     */
    override fun onPostExecute(result: Bitmap?) {
        if (result != null)
            listener.onImageLoaded(result)
    }
}
