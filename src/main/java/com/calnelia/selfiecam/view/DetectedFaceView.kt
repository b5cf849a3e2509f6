/*
 * Custom view that outlines detected faces as cyan stroked squares with rounded corners, one per
 * index of the three arrays given to setPosition. Setting positions or clearing them triggers a
 * redraw, and a non-null x array doubles as the "faces shown" flag read by getFaceVisibility.
 */
package com.calnelia.selfiecam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.calnelia.selfiecam.R

class DetectedFaceView(context: Context) : View(context) {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var x: FloatArray? = null
    private lateinit var y: FloatArray
    private lateinit var radius: FloatArray

    fun setPosition(x: FloatArray, y: FloatArray, radius: FloatArray) {
        this.x = x
        this.y = y
        this.radius = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (x == null)
            return
        for (i in x!!.indices)
            // Indices come from x alone, so y and radius must be at least as long as x. For
            // example, radius 40 at (100, 100) gives a box from 60 to 140 on both axes with
            // corners of radius 10.
            canvas.drawRoundRect(x!![i] - radius[i], y[i] - radius[i], x!![i] + radius[i], y[i] + radius[i], radius[i] / 4, radius[i] / 4, paint)
    }

    fun clearFaces() {
        x = null
        invalidate()
    }

    fun getFaceVisibility(): Boolean {
        return x != null
    }

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.getDimension(R.dimen.edge_face_view)
        paint.color = Color.CYAN
    }
}
