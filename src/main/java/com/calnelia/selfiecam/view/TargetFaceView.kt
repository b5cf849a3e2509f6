/*
 * Draws a square, round-cornered frame that starts centred in the view and that the user moves by
 * long-pressing and then dragging; getRectF reports the frame's current bounds. The frame lives in
 * the shared fields cX, cY and side, which onSizeChanged sets first, so before layout getRectF
 * gives an empty rectangle at the origin. Each touch goes through the gesture detector and then
 * the action switch. A long press unlocks the frame, moves shift its centre by raw-coordinate
 * deltas clamped to the view, and lifting the finger locks it again.
 */
package com.calnelia.selfiecam.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.calnelia.selfiecam.R
import kotlin.math.min

class TargetFaceView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val longPressMsg: String
    private val unlockMsg: String
    /**
     * Half the frame's width, measured from the centre (cX, cY) to each edge.
     */
    private var side = 0f
    private var cX = 0f
    private var cY = 0f
    /**
     * Raw screen coordinates of the last touch point used, so each move adds only the distance
     * since the previous event.
     */
    private var initialX = 0f
    private var initialY = 0f
    private var isUnLocked = false
    private var cornerRadius = 0f

    /**
     * A long press unlocks the frame, shown by a yellow edge, so that a drag can move it.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            isUnLocked = true
            paint.color = Color.YELLOW
            invalidate()
        }
    })

    init {
        paint.style = Paint.Style.STROKE
        textPaint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.getDimension(R.dimen.edge_face_view)
        textPaint.color = Color.GREEN
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = resources.getDimension(R.dimen.text_size_face_view)
        longPressMsg = resources.getString(R.string.target_face_view_msg)
        unlockMsg = resources.getString(R.string.target_face_view_unlock)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        paint.color = Color.GREEN
        invalidate()
        isUnLocked = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // For a 1080x1920 view, side = 1080 / 2.5 = 432, so the frame is 864 px wide, centred at
        // (540, 960), with a corner radius of 86.4.
        side = min(w, h) / 2.5f
        cX = (w / 2).toFloat()
        cY = (h / 2).toFloat()
        cornerRadius = side / 5
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRoundRect(cX - side, cY - side, cX + side, cY + side, cornerRadius, cornerRadius, paint)
        if (!isUnLocked) {
            canvas.drawText(unlockMsg, cX, cY, textPaint)
        }
    }

    fun getRectF(): RectF {
        return RectF(cX - side, cY - side, cX + side, cY + side)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees the event before the switch, so a held press can set isUnLocked and
        // the MOVE events that follow drag the frame.
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialX = event.rawX
                initialY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                if (isUnLocked) {
                    paint.color = Color.GREEN
                    invalidate()
                }
                // The frame locks on every lift, so each new drag needs another long press.
                isUnLocked = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (isUnLocked) {
                    // Move the frame with the finger, keeping it fully inside the view
                    cX += event.rawX - initialX
                    // With side 432 and width 1080, cX stays within 432..648; resetting the anchor
                    // at the limit keeps finger travel past the edge from building up.
                    if (cX < side) {
                        cX = side
                        initialX = event.rawX
                    }
                    if (cX > width - side) {
                        cX = width - side
                        initialX = event.rawX
                    }

                    cY += event.rawY - initialY
                    if (cY < side) {
                        cY = side
                        initialX = event.rawX
                        initialY = event.rawY
                    }
                    if (cY > height - side) {
                        cY = height - side
                        initialX = event.rawX
                        initialY = event.rawY
                    }

                    invalidate()
                    initialX = event.rawX
                    initialY = event.rawY
                }
            }
        }

        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true
    }
}
