/*
 * Drawing runs in three stages. The constructors read the drawable, and fitSystemWindows then
 * records a copy of the insets, enables drawing if a drawable is present and schedules a redraw
 * for the next animation frame. After the normal RelativeLayout drawing, draw fills the top and
 * bottom strips across the full width and the side strips between them. The drawable's callback is
 * attached to this view only while the view is in a window.
 */
package com.evronor.hiphop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a "scrim" drawable over the system window insets
 * it receives, taken from the first attribute of the ScrimInsetsFrameLayout styleable.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

  /**
   * Reused across all four strips and every frame to avoid allocation in draw.
   */
  private Rect tempRect = new Rect();

  private Drawable scrimDrawable;

  private Rect insets;

  private RelativeInsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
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
    // Keeps drawing off until insets arrive; fitSystemWindows re-enables it only when a drawable
    // exists.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    // Nothing is painted before the first fitSystemWindows call or when the layout declares no
    // drawable.
    if (insets == null || scrimDrawable == null) return;
    
    int saveCount = canvas.save();
    // Cancels the scroll offset so the strips stay fixed at the view's edges.
    canvas.translate(getScrollX(), getScrollY());

    // Top
    tempRect.set(0, 0, width, insets.top);
    // Example: a 1080×2160 view with insets top 72, bottom 0, left 0 and right 120 paints a top
    // strip (0,0,1080,72) and a right strip (960,72,1080,2160).
    scrimDrawable.setBounds(tempRect);
    scrimDrawable.draw(canvas);

    // Bottom
    tempRect.set(0, height - insets.bottom, width, height);
    scrimDrawable.setBounds(tempRect);
    scrimDrawable.draw(canvas);

    // Left
    tempRect.set(0, insets.top, insets.left, height - insets.bottom);
    // The side strips start below the top strip and end above the bottom strip, so no area is
    // painted twice.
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
    // A copy, so later changes to the caller's Rect cannot alter the stored insets.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so the child views are not offset by them.
    return true;
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Registering the view as the callback lets the drawable ask for redraws;
      // onDetachedFromWindow clears it again.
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

  public void setOnInsetsCallback(RelativeInsetsCallback insetCallback) {
    this.insetsCallback = insetCallback;
  }

  public static interface RelativeInsetsCallback {}

}
