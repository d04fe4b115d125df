/*
 * Paints a drawable over the strips of this FrameLayout that are covered by system window insets,
 * on top of the normal content. The constructors read the drawable from layout attributes.
 * fitSystemWindows stores the insets and turns drawing back on, and draw then paints the four
 * strips on each frame. Attaching and detaching the view hooks the drawable's callback up and
 * takes it off again.
 */
package com.evronor.hiphop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

  /**
   * Reused for every strip so that drawing allocates nothing per frame.
   */
  private Rect tempRect = new Rect();

  private Drawable scrimDrawable;

  private Rect insets;

  private FrameInsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(context, attrs, defStyleAttr);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }
  
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    final TypedArray a = context.obtainStyledAttributes(
        attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a == null) {
        return;
    }
    scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();
    // The view starts with drawing turned off; fitSystemWindows turns it on once insets arrive, if
    // a drawable is set.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets == null || scrimDrawable == null) return;
    
    int saveCount = canvas.save();
    // Shifts the origin by the scroll offset so the strips stay at the view's edges however far
    // the content is scrolled.
    canvas.translate(getScrollX(), getScrollY());

    // Top
    tempRect.set(0, 0, width, insets.top);
    // Example: a 1080×1920 view with insets top 63, bottom 126, left and right 0 gives a top strip
    // (0,0,1080,63), a bottom strip (0,1794,1080,1920) and empty side strips.
    scrimDrawable.setBounds(tempRect);
    scrimDrawable.draw(canvas);

    // Bottom
    tempRect.set(0, height - insets.bottom, width, height);
    scrimDrawable.setBounds(tempRect);
    scrimDrawable.draw(canvas);

    // Left
    tempRect.set(0, insets.top, insets.left, height - insets.bottom);
    // The side strips span only between the top and bottom strips, so no corner is painted twice.
    scrimDrawable.setBounds(tempRect);
    scrimDrawable.draw(canvas);

    // Right
    tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
    scrimDrawable.setBounds(tempRect);
    scrimDrawable.draw(canvas);

    canvas.restoreToCount(saveCount);
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copied so that later changes to the caller's Rect do not alter the stored insets.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Returning true marks the insets as consumed, so they are not passed on to the children.
    return true;
  }
 
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Lets the drawable's invalidateSelf redraw this view; the callback is cleared on detach so
      // the drawable no longer refers to the view.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(FrameInsetsCallback insetCallback) {
    this.insetsCallback = insetCallback;
  }

  public static interface FrameInsetsCallback {}
  
}
