package com.priberel.photoworld.android.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it has been laid out, and scrolls to added children.
 */
public class CustomScrollView extends ScrollView {

    public interface OnLayoutListener {
        void onLayoutDone();
    }

    private OnLayoutListener mOnLayoutListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    /**
     * Scrolls smoothly to a child of the scrolled content once it has been laid out, which for a
     * child added just now is after the next layout pass.
     */
    public void scrollToChildCustom(final View child) {
        post(new Runnable() {
            public void run() {
                smoothScrollTo(0, child.getTop());
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mOnLayoutListener != null)
            mOnLayoutListener.onLayoutDone();
    }
}
