package com.belveren.kidslettertracing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The drawing surface over the traced image. A finger stroke is drawn as a path in the current
 * paint and committed to a bitmap of the view's size when the finger lifts.
 */
class TracingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val drawPath = Path()
    private val drawPaint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
        strokeWidth = 20f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val canvasPaint = Paint(Paint.DITHER_FLAG)
    private lateinit var canvasBitmap: Bitmap
    lateinit var drawCanvas: Canvas

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            drawCanvas = Canvas(canvasBitmap)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (::canvasBitmap.isInitialized) canvas.drawBitmap(canvasBitmap, 0f, 0f, canvasPaint)
        canvas.drawPath(drawPath, drawPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> drawPath.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> drawPath.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                drawPath.lineTo(event.x, event.y)
                drawCanvas.drawPath(drawPath, drawPaint)
                drawPath.reset()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    /** Takes a colour string such as "#FF0000". */
    fun setColor(newColor: String) {
        drawPaint.color = Color.parseColor(newColor)
    }

    fun setBrushSize(newSize: Float) {
        drawPaint.strokeWidth = newSize
    }

    /** While erasing, strokes clear pixels instead of painting them. */
    fun setErase(isErase: Boolean) {
        drawPaint.xfermode = if (isErase) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
    }

    /** Takes 0 to 100, a percent of opacity. */
    fun setPaintAlpha(newAlpha: Int) {
        drawPaint.alpha = newAlpha * 255 / 100
    }
}
