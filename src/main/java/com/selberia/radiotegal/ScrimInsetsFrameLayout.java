/*
 * Paints a scrim drawable over the window-inset bands around a FrameLayout's content.
 * fitSystemWindows stores the insets and turns drawing on. draw() then paints the children first
 * and the drawable over the top, bottom, left and right bands. Nothing extra is drawn until insets
 * arrive, or when the layout supplies no drawable. The insets are consumed here rather than
 * applied as padding.
 */
package com.selberia.radiotegal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        initAttributes(context, attributeSet, defStyle);
    }

    private void initAttributes(final Context context, final AttributeSet attributeSet, final int defStyle) {
        // The scrim drawable is read from index 0 of the Attrs.StyleableIds.ScrimInsetsFrameLayout
        // attribute set.
        final TypedArray attributeArray = context.obtainStyledAttributes(attributeSet, Attrs.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);

        if (null == attributeArray) {
            return;
        }

        scrimDrawable = attributeArray.getDrawable(0);

        // The TypedArray must be recycled after use; the drawable already read stays usable.
        attributeArray.recycle();

        // Drawing stays off until fitSystemWindows delivers insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (null == insets || null == scrimDrawable) {
            return;
        }

        final int count = canvas.save();

        // Offsets by the scroll position so the bands stay at the view's visible edges.
        canvas.translate(getScrollX(), getScrollY());

        // Example: in a 1080x1920 view with insets top 63, bottom 126, left 0 and right 0, the top
        // band is (0,0)-(1080,63), the bottom band is (0,1794)-(1080,1920), and both side bands
        // have zero width.
        scrimBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        scrimBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // The side bands span only between the top and bottom bands, so the corners are not
        // painted twice.
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(count);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Stores a copy, so later changes to the caller's Rect do not move the bands.
        this.insets = new Rect(insets);

        // Drawing is turned on only when there is a scrim to paint.
        setWillNotDraw(null == scrimDrawable);

        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed, which skips the default handling that
        // applies them as padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (null != scrimDrawable) {
            // Lets the drawable invalidate this view when it changes. The callback is cleared on
            // detach.
            scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (null != scrimDrawable) {
            scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
