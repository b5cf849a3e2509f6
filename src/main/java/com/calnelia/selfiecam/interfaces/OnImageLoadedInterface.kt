/*
 * Callback that passes a single bitmap to its implementer.
 */
package com.calnelia.selfiecam.interfaces

import android.graphics.Bitmap

interface OnImageLoadedInterface {
    fun onImageLoaded(bitmap: Bitmap)
}
