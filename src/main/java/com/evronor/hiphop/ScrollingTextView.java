package com.evronor.hiphop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An TextView that allows to scroll text even if it doesn't have the focus.
 */
public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	/** 
	 * Always reports the view as focused.
	 */
	@Override
	public boolean isFocused() {
		// Marquee scrolling runs only while the TextView reports focus, so always answering true
		// keeps the text moving.
		return true;
	}
	
	/** 
	 * Only passes focus gains on to the superclass.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Dropping focus losses keeps the marquee from stopping when another view takes focus.
		if (focused) 
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	/** 
	 * Only passes window focus gains on to the superclass.
	 */
	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Dropping window focus losses keeps the text scrolling while dialogs or other windows are
		// in front.
		if (focused) 
			super.onWindowFocusChanged(focused);
	}
}
