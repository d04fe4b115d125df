/*
 * A LinearLayout that covers its system-window inset areas with a drawable, painted after the
 * children so it lies over them. The constructors take the drawable from the same
 * ScrimInsetsFrameLayout styleable and insetForeground attribute as the frame variant. Insets
 * arrive through fitSystemWindows, which keeps a copy, enables drawing when a drawable exists and
 * requests a redraw. draw then fills the top, bottom, left and right strips from those insets.
 */
package com.evronor.hiphop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	  /**
	   * Shared scratch rectangle, reset before each strip so that no Rect is allocated while
	   * drawing.
	   */
	  private Rect tempRect = new Rect();

	  private Drawable scrimDrawable;

	  private Rect insets;

	  private LinearInsetsCallback insetsCallback;

	  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initAttributes(context, attrs, defStyle);
	  }

	  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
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
	    // Drawing stays off until fitSystemWindows has insets to paint over.
	    setWillNotDraw(true);
	  }

	  @Override
	  public void draw(Canvas canvas) {
	    super.draw(canvas);
	    int width = getWidth();
	    int height = getHeight();
	    if (insets == null || scrimDrawable == null) return;
	    
	    int saveCount = canvas.save();
	    // Undoing the scroll offset keeps the strips pinned to the visible edges rather than
	    // moving with scrolled content.
	    canvas.translate(getScrollX(), getScrollY());

	    // Top
	    tempRect.set(0, 0, width, insets.top);
	    // Example: a 720×1280 view with insets top 50 and bottom 96 gets a top strip (0,0,720,50)
	    // and a bottom strip (0,1184,720,1280).
	    scrimDrawable.setBounds(tempRect);
	    scrimDrawable.draw(canvas);

	    // Bottom
	    tempRect.set(0, height - insets.bottom, width, height);
	    scrimDrawable.setBounds(tempRect);
	    scrimDrawable.draw(canvas);

	    // Left
	    tempRect.set(0, insets.top, insets.left, height - insets.bottom);
	    // The left and right strips run from insets.top to height minus insets.bottom, leaving the
	    // corners to the full-width strips.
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
	    // Stored as a copy so that the caller reusing its Rect cannot change what is drawn.
	    this.insets = new Rect(insets);
	    setWillNotDraw(scrimDrawable == null);
	    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
	    // Returning true consumes the insets, so the children do not receive them.
	    return true;
	  }
	  
	  @Override
	  protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    if (scrimDrawable != null) {
	      // With the view as its callback, the drawable can trigger redraws; the link is removed
	      // on detach.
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

	  public void setOnInsetsCallback(LinearInsetsCallback insetCallback) {
	    this.insetsCallback = insetCallback;
	  }
	  
	  public static interface LinearInsetsCallback {
	  }
	}
