/*
 * Shows one page bitmap fitted to the view. The user can zoom between 1x and 5x and pan, or, when
 * unzoomed, swipe sideways to run the previous or next callback. The gesture listeners, magnify,
 * clamp and onDraw share zoom, dx and dy. dx and dy move the image away from its centred place,
 * and clamp keeps them within half the overflow. show and size changes return to the fitted,
 * centred page.
 */
package cn.syletia.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class PageCanvas extends View {
  private final Paint brush = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private final RectF frame = new RectF();
  private final ScaleGestureDetector pinch;
  private final GestureDetector gesture;
  private Bitmap page;
  private float zoom = 1f;
  private float dx;
  private float dy;
  private boolean touchedWithTwo;

  PageCanvas(Context context, Runnable previous, Runnable next) {
    super(context);
    setBackgroundColor(0xffe5eaf3);
    setClickable(true);
    setFocusable(true);
    pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        magnify(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
    // With quick scale off, a double tap reaches onDoubleTap as a zoom toggle and does not start a
    // drag-to-zoom.
    pinch.setQuickScaleEnabled(false);
    gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDown(MotionEvent event) { return true; }
      @Override public boolean onSingleTapConfirmed(MotionEvent event) { return performClick(); }
      @Override public boolean onDoubleTap(MotionEvent event) {
        // Toggles between fitted and 2.35x around the tap point; anything up to 1.05 counts as
        // unzoomed.
        magnify(zoom > 1.05f ? 1f : 2.35f, event.getX(), event.getY());
        return true;
      }
      @Override public boolean onScroll(MotionEvent first, MotionEvent second, float x, float y) {
        if (!pinch.isInProgress() && zoom > 1f) {
          // Scroll distances are the previous position minus the current one, so subtracting them
          // moves the image with the finger.
          dx -= x;
          dy -= y;
          clamp();
          invalidate();
        }
        return true;
      }
      @Override public boolean onFling(MotionEvent first, MotionEvent second, float x, float y) {
        // A page turn needs an unzoomed one-finger gesture whose horizontal speed is at least 1.7
        // times its vertical speed.
        if (first == null || touchedWithTwo || zoom > 1f
            || Math.abs(x) < Math.abs(y) * 1.7f) return false;
        float movement = second.getX() - first.getX();
        // Travel must reach 18% of the width, so a 150 px swipe on a 1000 px view is ignored; a
        // swipe to the right runs previous.
        if (Math.abs(movement) < getWidth() * 0.18f) return false;
        (movement > 0 ? previous : next).run();
        return true;
      }
    });
  }

  void show(Bitmap image) {
    page = image;
    reset();
  }

  void reset() {
    zoom = 1f;
    dx = 0f;
    dy = 0f;
    invalidate();
  }

  private void magnify(float next, float fx, float fy) {
    if (page == null || !Float.isFinite(next)) return;
    next = Math.max(1f, Math.min(5f, next));
    float factor = next / zoom;
    // Keeps the content under the focus point still: going from zoom 1 to 2 with dx 0 and focus
    // 100 px right of centre gives factor 2 and dx -100.
    dx = dx * factor + (1f - factor) * (fx - getWidth() * 0.5f);
    dy = dy * factor + (1f - factor) * (fy - getHeight() * 0.5f);
    zoom = next;
    clamp();
    invalidate();
  }

  private float scale() {
    return zoom * Math.min((float) getWidth() / page.getWidth(), (float) getHeight() / page.getHeight());
  }

  private void clamp() {
    if (page == null) return;
    float scale = scale();
    // The image may move only as far as it overflows on each side, and not at all when it is
    // smaller than the view, so at zoom 1 both offsets clamp to 0.
    float xLimit = Math.max(0f, (page.getWidth() * scale - getWidth()) * 0.5f);
    float yLimit = Math.max(0f, (page.getHeight() * scale - getHeight()) * 0.5f);
    dx = Math.max(-xLimit, Math.min(xLimit, dx));
    dy = Math.max(-yLimit, Math.min(yLimit, dy));
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    reset();
  }

  @Override protected void onDraw(Canvas canvas) {
    if (page == null) return;
    float scale = scale();
    float width = page.getWidth() * scale;
    float height = page.getHeight() * scale;
    float left = (getWidth() - width) * 0.5f + dx;
    float top = (getHeight() - height) * 0.5f + dy;
    frame.set(left, top, left + width, top + height);
    canvas.drawBitmap(page, null, frame, brush);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchedWithTwo = false;
    // Any event with more than one pointer since the last down marks the gesture, so onFling never
    // turns a pinch into a page change.
    if (event.getPointerCount() > 1) touchedWithTwo = true;
    pinch.onTouchEvent(event);
    gesture.onTouchEvent(event);
    return true;
  }

  @Override public boolean performClick() {
    super.performClick();
    return true;
  }
}
