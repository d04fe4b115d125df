/*
 * Tests two custom views under Robolectric. The scrim tests build a ScrimInsetsFrameLayout with a
 * translucent inset colour, lay it out at 100 by 200, optionally apply insets, and draw it onto a
 * canvas that records each filled rectangle. The focus test moves focus from a ScrollingTextView
 * to another field and checks that the text view still reports itself focused.
 */
package com.evronor.hiphop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

  /** Records the rectangles a drawable fills. */
  static class RecordingCanvas extends Canvas {
    final List<Rect> rects = new ArrayList<>();

    @Override
    public void drawRect(Rect r, Paint paint) {
      // A copy is stored so later changes to the passed Rect do not alter the record.
      rects.add(new Rect(r));
    }

    @Override
    public void drawRect(RectF r, Paint paint) {
      // Coordinates are truncated by the int casts, so 9.7 is recorded as 9.
      rects.add(new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
    }
  }

  private RecordingCanvas drawScrim(Rect insets) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.insetForeground, "#80000000").build();
    ScrimInsetsFrameLayout view = new ScrimInsetsFrameLayout(activity, attrs);
    view.layout(0, 0, 100, 200);
    if (insets != null) {
      // Insets are the distances taken from the left, top, right and bottom edges.
      view.fitSystemWindows(insets);
    }
    RecordingCanvas canvas = new RecordingCanvas();
    view.draw(canvas);
    return canvas;
  }

  @Test
  public void scrimPaintsItsDrawableOverTheInsetBands() {
    // With insets 5, 10, 6, 20 on a 100 by 200 view, the bands expected are top 0 to 10, bottom
    // 200 - 20 = 180 to 200, left 0 to 5 and right 100 - 6 = 94 to 100, with the side bands
    // spanning only 10 to 180.
    RecordingCanvas canvas = drawScrim(new Rect(5, 10, 6, 20));
    assertEquals(4, canvas.rects.size());
    assertEquals(new Rect(0, 0, 100, 10), canvas.rects.get(0));
    assertEquals(new Rect(0, 180, 100, 200), canvas.rects.get(1));
    assertEquals(new Rect(0, 10, 5, 180), canvas.rects.get(2));
    assertEquals(new Rect(94, 10, 100, 180), canvas.rects.get(3));
  }

  @Test
  public void scrimPaintsNothingWithoutInsets() {
    // With no insets applied, no band is filled.
    assertTrue(drawScrim(null).rects.isEmpty());
  }

  @Test
  public void scrollingTextKeepsItsMarqueeWhenFocusLeaves() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout layout = new LinearLayout(activity);
    ScrollingTextView title = new ScrollingTextView(activity);
    // Without focusability the requestFocus call would not move focus to the title.
    title.setFocusable(true);
    title.setFocusableInTouchMode(true);
    EditText other = new EditText(activity);
    layout.addView(title);
    layout.addView(other);
    activity.setContentView(layout);
    title.requestFocus();
    other.requestFocus();
    assertTrue(other.hasFocus());
    assertFalse(title.hasFocus());
    // The title no longer holds focus but still reports isFocused as true, which is what keeps its
    // marquee scrolling.
    assertTrue(title.isFocused());
  }
}
