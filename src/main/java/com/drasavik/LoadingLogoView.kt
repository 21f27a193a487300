/*
 * Draws a full-frame overlay: a dark background with the launcher icon and a status line centred
 * in a column. startPulse makes the view visible and loops an alpha-and-scale animation on the
 * logo. hide cancels that animation, fades the whole view out, then marks it GONE with alpha
 * restored, so startPulse can show it again. Detaching from the window also cancels the animation.
 */
package com.drasavik

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Uygulama logosunu nabız animasyonuyla ve altında bir durum metniyle gösteren yükleme görünümü.
 */
class LoadingLogoView(context: Context) : FrameLayout(context) {
  private val logo = ImageView(context)
  private val status = TextView(context)
  /**
   * Non-null only while pulsing; startPulse checks it so repeated calls never create a second
   * animator.
   */
  private var animator: ObjectAnimator? = null

  init {
    setBackgroundColor(Color.parseColor("#07001A"))
    val column = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { gravity = Gravity.CENTER }
    }
    val size = dp(132)
    logo.layoutParams = LinearLayout.LayoutParams(size, size)
    logo.setImageResource(R.mipmap.ic_launcher)
    logo.alpha = 0.25f
    column.addView(logo)
    status.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(22) }
    status.text = "Hazırlanıyor…"
    status.setTextColor(Color.WHITE)
    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
    status.gravity = Gravity.CENTER
    column.addView(status)
    addView(column)
  }

  /**
   * Converts dp to pixels by truncation, so 132 dp at density 2.75 becomes 363 px.
   */
  private fun dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

  fun setStatus(text: String) {
    status.text = text
  }

  fun startPulse() {
    visibility = VISIBLE
    alpha = 1f
    // Visibility and alpha are reset before this check so a call after hide shows the view again
    // even when no new animator is needed.
    if (animator != null) return
    animator = ObjectAnimator.ofPropertyValuesHolder(
      logo,
      PropertyValuesHolder.ofFloat(View.ALPHA, 0.18f, 1f),
      PropertyValuesHolder.ofFloat(View.SCALE_X, 0.94f, 1.06f),
      PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.94f, 1.06f)
    ).apply {
      duration = 950
      repeatCount = ObjectAnimator.INFINITE
      // With REVERSE, each 950 ms pass runs forward then backward, so one full pulse, for example
      // alpha 0.18 to 1 and back, takes 1.9 s.
      repeatMode = ObjectAnimator.REVERSE
      start()
    }
  }

  fun stopPulse() {
    animator?.cancel()
    animator = null
  }

  fun hide() {
    stopPulse()
    // The end action runs after the 240 ms fade and hides the view. It then restores alpha so the
    // view's own opacity is back at 1 for its next use.
    animate().alpha(0f).setDuration(240).withEndAction {
      visibility = GONE
      alpha = 1f
    }.start()
  }

  override fun onDetachedFromWindow() {
    // Cancels the infinite animator so it does not keep running once the view is off screen.
    stopPulse()
    super.onDetachedFromWindow()
  }
}
