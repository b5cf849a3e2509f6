/*
 * Callback that hands over a bitmap together with a file.
 */
package com.calnelia.selfiecam.interfaces

import android.graphics.Bitmap
import java.io.File

interface FileGeneratedInterface {
    fun onFileGenerated(bitmap: Bitmap, file: File)
}
