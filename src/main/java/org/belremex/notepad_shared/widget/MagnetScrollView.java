/*
 * Measures a fill-viewport ScrollView so that its one child is heightOverflow pixels taller than
 * the space left inside padding and margins, which keeps that much content scrolled out of view.
 * The two-argument constructor reads fillViewport and heightOverflow from the MagnetScrollView
 * styleable. The one-argument constructor leaves heightOverflow at 0, so the extra height is then
 * nothing. onMeasure lets ScrollView measure first, and re-measures the child only when it came
 * out shorter than the target height.
 */
package org.belremex.notepad_shared.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.belremex.notepad_shared.R;

/**
 * ScrollView whose filled content is heightOverflow pixels taller than the view, so the top
 * heightOverflow pixels (a header) stay hidden until scrolled to.
 */
public class MagnetScrollView extends ScrollView {
    private int heightOverflow;

    public MagnetScrollView(Context context) {
        super(context);
    }

    public MagnetScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.MagnetScrollView);
        // An unset fillViewport keeps the current isFillViewport() value, and an unset
        // heightOverflow is 0.
        setFillViewport(a.getBoolean(R.styleable.MagnetScrollView_fillViewport, isFillViewport()));
        heightOverflow = a.getDimensionPixelSize(R.styleable.MagnetScrollView_heightOverflow, 0);
        // The TypedArray is recycled only after both values are read from it.
        a.recycle();
    }

    public int getHeightOverflow() {
        return heightOverflow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // As ScrollView fills the viewport, but with heightOverflow added to the child's height.
        if (!isFillViewport() || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
            || getChildCount() == 0) {
            return;
        }
        final View child = getChildAt(0);
        // The cast assumes FrameLayout.LayoutParams, which ScrollView, itself a FrameLayout, gives
        // its children.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
        // Example: measured height 800, padding 10 and 10, margins 0 and heightOverflow 120 give
        // desiredHeight = 800 - 20 + 120 = 900.
        final int desiredHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
            - lp.topMargin - lp.bottomMargin + heightOverflow;
        // A child that is already at least desiredHeight tall keeps its own measured height, so
        // long content is not cut.
        if (child.getMeasuredHeight() < desiredHeight) {
            // The width spec is built from the padding, the margins and lp.width, and only the
            // height is forced to EXACTLY desiredHeight.
            final int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            child.measure(childWidthMeasureSpec,
                MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        }
    }
}
