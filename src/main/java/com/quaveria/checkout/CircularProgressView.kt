/*
 * Draws a stroked arc covering three quarters of a circle inside the view's bounds and spins it
 * about its centre, with startAnimation and stopAnimation starting and ending the spin.
 */
package com.quaveria.checkout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

/**
 * The checkout's loading spinner: a circular arc that turns while the page loads.
 */
class CircularProgressView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        color = 0xFF1E63D6.toInt()
    }
    private val arc = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Insetting by half the stroke width keeps the stroke inside the view: at density 2 the
        // stroke is 8 px, so a 100 px view gets an arc from 4 to 96.
        val inset = paint.strokeWidth / 2
        arc.set(inset, inset, w - inset, h - inset)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawArc(arc, 0f, 270f, false, paint)
    }

    fun startAnimation() {
        // Pivots at the view's centre and turns once a second, without end, at a constant speed.
        startAnimation(RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 1000
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        })
    }

    fun stopAnimation() {
        clearAnimation()
    }
}
