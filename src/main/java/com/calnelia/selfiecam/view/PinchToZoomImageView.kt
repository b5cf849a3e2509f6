/*
 * Image view that draws its bitmap through its own matrix and lets the user pinch, drag, fling and
 * double-tap to zoom. Layout fits the bitmap to the view and records that fit scale as the lower
 * zoom bound. The gesture callbacks then edit the matrix, clamping pans so the image edges do not
 * pull inside the view while zoomed. Fling and double-tap zoom run as self-reposting steps on one
 * handler, so each new animation first clears that handler's queue. While zoomed, a touch-down
 * asks the ViewPager to stop intercepting, so setPager must be called before then.
 */
package com.calnelia.selfiecam.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Handler
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PinchToZoomImageView : ImageView {

    private var bitmapChanged: Boolean = false
    private var bitmap: Bitmap? = null
    /**
     * Scale at which the bitmap just fits the view. It stays 0 until the first layout with a
     * bitmap, and it bounds pinch, double-tap and pan behaviour.
     */
    private var minScale: Float = 0f
    private val screenRectF = RectF()
    /**
     * Bitmap bounds in its own pixels; mapping it through mMatrix into dstRectF gives the current
     * on-screen bounds, which are refreshed before each use.
     */
    private val bitmapRectF = RectF()
    /**
     * Bounds of the bitmap at fit scale, used by double tap as the reference size for its pivot
     * math.
     */
    private val scaleOneRectF = RectF()
    private val dstRectF = RectF()
    private val mMatrix = Matrix()
    /**
     * Runs the fling and zoom steps; clearing it cancels them and nothing else of the window.
     */
    private val mHandler = Handler()
    /**
     * Pivot shared between the gesture callbacks and the zoom steps; zoomIn and zoomOut reuse
     * whatever pivot was set before they started.
     */
    internal var mPivotX: Float = 0f
    internal var mPivotY: Float = 0f
    internal var tX: Float = 0f
    internal var tY: Float = 0f
    /**
     * Scratch buffer for the matrix; its values are only current right after a getValues call.
     */
    internal val matrixValues = FloatArray(9)

    private lateinit var pager: ViewPager

    private val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            mMatrix.mapRect(dstRectF, bitmapRectF)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            mMatrix.getValues(matrixValues)
            mMatrix.mapRect(dstRectF, bitmapRectF)
            // Refuses to grow past MAX_ZOOM or to shrink when already exactly at the fit scale.
            // Returning false makes the detector keep accumulating the factor.
            if (matrixValues[Matrix.MSCALE_X] >= MAX_ZOOM && detector.scaleFactor > 1) {
                return false
            } else if (matrixValues[Matrix.MSCALE_X] == minScale && detector.scaleFactor < 1) {
                return false
            }

            mPivotX = detector.focusX
            mPivotY = detector.focusY


            // When shrinking, the pivot moves to any edge the image already touches or sits
            // inside, so that edge stays put instead of opening a gap.
            if (detector.scaleFactor < 1) {
                if (dstRectF.left >= screenRectF.left) {
                    mPivotX = screenRectF.left
                } else if (dstRectF.right <= screenRectF.right) {
                    mPivotX = screenRectF.right
                }
                if (dstRectF.top >= screenRectF.top) {
                    mPivotY = 0f
                } else if (dstRectF.bottom <= screenRectF.bottom) {
                    mPivotY = screenRectF.bottom
                }
            }

            // An axis narrower than the view is scaled about the view centre, which keeps it
            // centred.
            if (dstRectF.width() < screenRectF.width()) {
                mPivotX = screenRectF.centerX()
            }
            if (dstRectF.height() < screenRectF.height()) {
                mPivotY = screenRectF.centerY()
            }

            mMatrix.postScale(detector.scaleFactor, detector.scaleFactor, mPivotX, mPivotY)

            mMatrix.getValues(matrixValues)

            // Overshooting below the fit scale snaps back to the centred fit. For example, scale
            // 2.0 times factor 0.5 gives 1.0, which resets to fit if minScale is 1.2.
            if (matrixValues[Matrix.MSCALE_X] < minScale) {
                mMatrix.setRectToRect(bitmapRectF, screenRectF, Matrix.ScaleToFit.CENTER)
            }

            invalidate()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {

        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean {

            mMatrix.getValues(matrixValues)

            // Only a zoomed image claims the drag from the pager; at fit scale swipes still change
            // pages.
            if (matrixValues[Matrix.MSCALE_X] > minScale) {
                pager.requestDisallowInterceptTouchEvent(true)
            }
            return false
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {

            mMatrix.getValues(matrixValues)
            if (matrixValues[Matrix.MSCALE_X] > minScale) {

                // Distances are positive when the finger moves left or up, and the content moves
                // by their negation. Each edge clamp trims the step so the edge stops at the view
                // border. For example, with top at -30 and distanceY -50, tY becomes -30, so the
                // image moves down 30 and its top lands at 0.
                tX = distanceX
                tY = distanceY

                mMatrix.mapRect(dstRectF, bitmapRectF)
                if (dstRectF.top == 0f && distanceY < 0) {
                    tY = 0f
                } else if (dstRectF.top - distanceY > 0 && distanceY < 0) {
                    tY = dstRectF.top
                }

                if (dstRectF.bottom == screenRectF.bottom && distanceY > 0) {
                    tY = 0f
                } else if (dstRectF.bottom - distanceY < screenRectF.bottom && distanceY > 0) {
                    tY = dstRectF.bottom - screenRectF.bottom
                }

                if (dstRectF.left - distanceX > 0 && distanceX < 0) {
                    tX = dstRectF.left
                }

                if (dstRectF.right - distanceX < screenRectF.width() && distanceX > 0) {
                    tX = dstRectF.right - screenRectF.width()
                }

                // Axes narrower than the view never pan.
                if (dstRectF.width() < screenRectF.width()) {
                    tX = 0f
                }

                if (dstRectF.height() < screenRectF.height()) {
                    tY = 0f
                }

                if (tX != 0f || tY != 0f) {
                    mMatrix.postTranslate(-tX, -tY)
                    invalidate()
                }
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            mHandler.removeCallbacksAndMessages(null)
            // Velocity in pixels per second divided by 40 becomes the first per-step offset,
            // negated to match the scroll distance convention. For example, 2000 px/s gives a 50
            // px step.
            fling(-velocityX / 40, -velocityY / 40)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            performClick()
            return true
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            mHandler.removeCallbacksAndMessages(null)

            mMatrix.mapRect(dstRectF, bitmapRectF)
            // dx and dy are the current size over the fit size, minus one. For example, 3000 wide
            // against a fit width of 1000 gives (1500 - 500) / 500 = 2.
            val dx = (dstRectF.width() / 2 - scaleOneRectF.width() / 2) / (scaleOneRectF.width() / 2)
            val dy = (dstRectF.height() / 2 - scaleOneRectF.height() / 2) / (scaleOneRectF.height() / 2)
            // When zoomed, the pivot sits on the side of the view centre where the image centre
            // lies, at the centre offset divided by dx. With a screen width of 1000 and an image
            // centre at 900, the pivot is 500 - 400 / 2 = 300. The image then shrinks step by step
            // back to fit.
            if (matrixValues[Matrix.MSCALE_X] > minScale) {
                if (screenRectF.centerX() - dstRectF.centerX() < 0) {
                    mPivotX = (screenRectF.width() / 2) - Math.abs(screenRectF.centerX() - dstRectF.centerX()) / dx

                } else {
                    mPivotX = (screenRectF.width() / 2) + Math.abs(screenRectF.centerX() - dstRectF.centerX()) / dx
                }

                if (screenRectF.centerY() - dstRectF.centerY() < 0) {
                    mPivotY = (screenRectF.height() / 2) - Math.abs(screenRectF.centerY() - dstRectF.centerY()) / dy
                } else {
                    mPivotY = (screenRectF.height() / 2) + Math.abs(screenRectF.centerY() - dstRectF.centerY()) / dy
                }
                zoomOut()
            } else {
                // At fit scale, zoom in about the tap point, but keep any axis narrower than the
                // view centred.
                mPivotX = e!!.x
                mPivotY = e.y

                if (dstRectF.width() < screenRectF.width()) {
                    mPivotX = screenRectF.centerX()
                }
                if (dstRectF.height() < screenRectF.height()) {
                    mPivotY = screenRectF.centerY()
                }
                zoomIn()
            }
            return true
        }
    })


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * One fling step: applies the same edge clamps as onScroll, moves the image, then reschedules
     * itself with the velocity divided by 1.12. It stops once both components fall below 0.5; a 50
     * px start takes 41 moves, since 50 / 1.12^41 is about 0.48.
     */
    internal fun fling(vX: Float, vY: Float) {
        mMatrix.mapRect(dstRectF, bitmapRectF)

        if (Math.max(Math.abs(vX), Math.abs(vY)) < 0.5f) {
            mHandler.removeCallbacksAndMessages(null)
            return
        }

        tX = vX
        tY = vY

        if (dstRectF.top == 0f && vY < 0) {
            tY = 0f
        } else if (dstRectF.top - vY > 0 && vY < 0) {
            tY = dstRectF.top
        }

        if (dstRectF.bottom == screenRectF.bottom && vY > 0) {
            tY = 0f
        } else if (dstRectF.bottom - vY < screenRectF.bottom && vY > 0) {
            tY = dstRectF.bottom - screenRectF.bottom
        }

        if (dstRectF.left - vX > 0 && vX < 0) {
            tX = dstRectF.left
        }

        if (dstRectF.right - vX < screenRectF.width() && vX > 0) {
            tX = dstRectF.right - screenRectF.width()
        }

        if (dstRectF.width() < screenRectF.width()) {
            tX = 0f
        }
        if (dstRectF.height() < screenRectF.height()) {
            tY = 0f
        }

        mMatrix.postTranslate(-tX, -tY)
        invalidate()
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                fling(vX / 1.12f, vY / 1.12f)
            }
        }, HANDLER_INTERVAL)
    }

    /**
     * Grows by 10% per step about the stored pivot until the scale reaches MAX_ZOOM, so it can
     * overshoot by up to one step. From scale 1.0 it takes 17 steps, since 1.1^17 is about 5.05.
     */
    internal fun zoomIn() {
        mMatrix.getValues(matrixValues)
        if (matrixValues[Matrix.MSCALE_X] >= MAX_ZOOM) {
            mHandler.removeCallbacksAndMessages(null)
            return
        }

        mMatrix.postScale(1.1f, 1.1f, mPivotX, mPivotY)
        invalidate()
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                zoomIn()
            }
        }, HANDLER_INTERVAL)
    }

    /**
     * Shrinks by 10% per step and checks afterwards; the first step that lands below minScale is
     * replaced by the centred fit, which ends the animation.
     */
    internal fun zoomOut() {
        mMatrix.postScale(0.9f, 0.9f, mPivotX, mPivotY)
        mMatrix.getValues(matrixValues)
        if (matrixValues[Matrix.MSCALE_X] < minScale) {
            mHandler.removeCallbacksAndMessages(null)
            mMatrix.setRectToRect(bitmapRectF, screenRectF, Matrix.ScaleToFit.CENTER)
            invalidate()
            return
        }
        invalidate()
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                zoomOut()
            }
        }, HANDLER_INTERVAL)
    }

    /**
     * Stop pending handler on view detached
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Both detectors see every event, and returning true keeps the rest of the gesture coming
     * here. Single taps reach click listeners through performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (bitmap == null) {
            return
        }
        // Only a size or bitmap change resets zoom to fit. The screen rect is the view's own size,
        // whatever its offset in the parent, and minScale becomes the fit scale.
        if (changed || bitmapChanged) {
            screenRectF.set(0f, 0f, (right - left).toFloat(), (bottom - top).toFloat())
            bitmapRectF.set(0f, 0f, bitmap!!.width.toFloat(), bitmap!!.height.toFloat())
            mMatrix.setRectToRect(bitmapRectF, screenRectF, Matrix.ScaleToFit.CENTER)
            // Captures the fit-scale bounds right after the fit matrix is set, before any gesture
            // changes it.
            scaleOneRectF.setEmpty()
            mMatrix.mapRect(scaleOneRectF, bitmapRectF)
            mMatrix.getValues(matrixValues)
            minScale = matrixValues[Matrix.MSCALE_X]
            bitmapChanged = false
        }
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        bitmap = bm
        // Makes the next layout re-fit even if the view size did not change.
        bitmapChanged = true
    }

    override fun onDraw(canvas: Canvas?) {
        if (bitmap != null && canvas != null) {
            // Draws the bitmap through mMatrix itself instead of through the ImageView drawable
            // path, so only mMatrix decides what is shown.
            canvas.drawBitmap(bitmap!!, mMatrix, null)
        }
    }

    fun setPager(p: ViewPager) {
        this.pager = p
    }

    companion object {

        /**
         * Delay in milliseconds between fling and zoom animation steps.
         */
        private val HANDLER_INTERVAL: Long = 10

        /**
         * Upper bound on the matrix scale, in screen pixels per bitmap pixel.
         */
        private val MAX_ZOOM = 5
    }
}
