package com.priberel.photoworld.android.app.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.FrameLayout;

import com.priberel.photoworld.android.R;

/**
 * Helper object to allow us to draw one object atop of the other,
 * and provide some basic capabilities for interaction with them.
 * 
 * Used for simple buttons.
 *  
 * The view component is drawn without a parent, so it is only
 * measured once in the beginning, and doesn't update itself (i.e.
 * react to focus states) either. 
 */
public class DrawnView {
	public interface OnDrawnViewEventListener {
		public void onClick(DrawnView v);
	}
	
	private int mId;
	private View mView;
	private Point mDrawnAt;
	
	public CharSequence text;
	public boolean pressed = false;
	public boolean enabled = true;

	private DrawnView(View view) {
		this.mView = view;
	}
	
	/**
	 * The button never joins a layout. It is measured once here, and later text changes need
	 * meausure() to be called again.
	 */
	public static DrawnView makeButton(Context context, int id, String text) {
		// Make a button that is not attached to any layout; it is
		// drawn to the canvas separately via draw().
		Button tmpButton = new AlwaysWinFocusedButton(context, null, android.R.attr.buttonStyleSmall);
		
		Resources res = context.getResources();

		// Adjust style
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tmpButton.setLayoutParams(lp);
		tmpButton.setText(text);
		tmpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				res.getDimension(R.dimen.popup_button_text_size));
		int padding = res.getDimensionPixelSize(R.dimen.popup_button_padding);
		tmpButton.setPadding(padding, padding, padding, padding);
		
		// Make an instance of this button
		DrawnView b = new DrawnView(tmpButton);
		b.mId = id;
		
		// Prepare this button
		b.meausure();
		
		return b;
	}
	
	
	public void meausure() {
		// Width at most 200 px, height unconstrained. The view is laid out at the origin with its
		// measured size.
		mView.measure(
				MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mView.layout(0, 0, 
				mView.getMeasuredWidth(),
				mView.getMeasuredHeight());
	}
	
	public void draw(Canvas canvas) {
		// The state is pushed on every draw because no parent propagates it.
		mView.setPressed(pressed);
		mView.setEnabled(enabled);
		mView.draw(canvas);
	}
	
	public void setDrawnAt(int x, int y) {
		if (mDrawnAt == null)
			mDrawnAt = new Point(x, y);
		else
			mDrawnAt.set(x, y);
	}
	
	public boolean isHit(int x, int y) {
		// Until setDrawnAt() is called, nothing counts as a hit.
		if (mDrawnAt == null)
			return false;
		
		// Hit testing uses the measured size of the view.
		int width = getWidth(), height = getHeight();
		// Strict comparisons, so points exactly on the edge miss.
		return (
			x > mDrawnAt.x && x < (mDrawnAt.x + width)
			&& y > mDrawnAt.y && y < (mDrawnAt.y +height));
	}
		
	public final int getHeight() {
		return mView.getMeasuredHeight();
	}

	public final int getWidth() {
		return mView.getMeasuredWidth();
	}

	public final View getView() {
		return mView;
	}

	public final int getId()
	{
		return mId;
	}
	
	/**
	 * hasWindowFocus() always reports true, although the button is never attached to a window.
	 */
	private static class AlwaysWinFocusedButton extends Button {
		public AlwaysWinFocusedButton(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public AlwaysWinFocusedButton(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public AlwaysWinFocusedButton(Context context) {
			super(context);
		}
		
		@Override
		public boolean hasWindowFocus() {
			return true;
		}
	};
	
}
