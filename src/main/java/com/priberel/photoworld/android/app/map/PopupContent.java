/*
 * Collects popup text, titles, errors and buttons through a Builder, then turns them into a
 * vertical stack of items once the popup width is known. build() wraps each text record into a
 * StaticLayout at that width and creates a DrawnView for each button, keeping the order in which
 * records were added. draw() paints the items top to bottom and records where each DrawnView
 * landed. getHitView() only works after setDrawnAt() has given the popup's own origin, and it uses
 * the item positions saved by the last draw().
 */
package com.priberel.photoworld.android.app.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

public class PopupContent {

	/**
	 * Each element is either a StaticLayout or a DrawnView, in the order the Builder records were
	 * added.
	 */
	private Object[] mLayouts;
	private Point mTempPoint;
	/**
	 * Stays null until setDrawnAt() is called, and isLayedOut() reports exactly that.
	 */
	private Point mDrawnAt;

	private PopupContent(Object[] layouts) {
		mLayouts = layouts;
		mTempPoint = new Point();
	}

	static public Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public int getHeight() {
		int height = 0;
		// Any element that is not a StaticLayout is cast to DrawnView here, so any other element
		// type would throw.
		for (Object layout : mLayouts)
			if (layout instanceof StaticLayout)
				height += ((StaticLayout)layout).getHeight();
			else
				height += ((DrawnView)layout).getHeight();
		return height;
	}

	public void draw(Canvas canvas) {
		mTempPoint.set(0, 0);
		for (Object layout : mLayouts) {
			// The translate uses the running total offset, not a delta, so restore() must undo it
			// before the next item or the offsets would add up twice.
			canvas.save();
			canvas.translate(mTempPoint.x, mTempPoint.y);
			if (layout instanceof StaticLayout) {
				((StaticLayout)layout).draw(canvas);
				mTempPoint.offset(0, ((StaticLayout)layout).getHeight());
			}
			else if (layout instanceof DrawnView) {
				((DrawnView)layout).draw(canvas);
				((DrawnView)layout).setDrawnAt(mTempPoint.x, mTempPoint.y);
				mTempPoint.offset(0, ((DrawnView)layout).getHeight());
			}
			canvas.restore();
		}
	}

	/**
	 * Given an x/y relative to the canvas that has been drawn into,
	 * return the drawn view at that location, if any.
	 */
	public DrawnView getHitView(int x, int y) {
		if (!isLayedOut())
			return null;
		for (Object layout : mLayouts)
			if (layout instanceof DrawnView) {
				DrawnView dv = (DrawnView)layout;
				// Turns canvas coordinates into popup-relative coordinates; for example, popup
				// origin (100, 50) and a tap at (130, 90) become (30, 40).
				if (dv.isHit(x-mDrawnAt.x, y-mDrawnAt.y))
					return dv;
			}
		return null;
	}

	public void unpressAll() {
		for (Object layout : mLayouts)
			if (layout instanceof DrawnView)
				((DrawnView)layout).pressed = false;
	}

	public void setControlEnabledState(boolean enabled) {
		for (Object layout : mLayouts)
			if (layout instanceof DrawnView)
				((DrawnView)layout).enabled = enabled;
	}

	public DrawnView getFirstDrawnView() {
		for (Object layout : mLayouts)
			if (layout instanceof DrawnView)
				return ((DrawnView)layout);
		return null;
	}

	public void setDrawnAt(int x, int y) {
		if (mDrawnAt == null)
			mDrawnAt = new Point(x, y);
		else
			mDrawnAt.set(x, y);
	}

	public boolean isLayedOut() {
		return mDrawnAt != null;
	}

	static public final class Builder {
		/**
		 * Tags stored in slot 0 of each mStack record; build() reads them back through
		 * auto-unboxing.
		 */
		private static int TYPE_TEXT = 1;
		private static int TYPE_ERROR = 2;
		private static int TYPE_BUTTON = 3;

		/**
		 * Holds each of the layouts before we know how wide the popup
		 * will be.
		 */
		private ArrayList<Object[]> mStack;
		private Context mContext;
		boolean mInitWithDisabledControls;

		private Builder(Context context) {
			mStack = new ArrayList<Object[]>();
			mContext = context;
			mInitWithDisabledControls = false;
		}

		public void addTitle(String text) {
			// Text records are {type, text, isTitle}, and build() uses the third slot to choose
			// titlePaint or textPaint.
			mStack.add(new Object[]{TYPE_TEXT, text, true});
		}

		public void addTitle(int resId, Object[] formatArgs) {
			// Casting getText() to String fails if the resource holds styled text.
			String text = (String)mContext.getText(resId);
			if (formatArgs != null)
				text = String.format(text, formatArgs);
			addTitle(text);
		}

		public void addText(String text) {
			mStack.add(new Object[]{TYPE_TEXT, text, false});
		}

		public void addText(int resId, Object[] formatArgs) {
			String text = (String)mContext.getText(resId);
			if (formatArgs != null)
				text = String.format(text, formatArgs);
			addText(text);
		}

		public void addError(CharSequence error) {
			mStack.add(new Object[]{TYPE_ERROR, error});
		}

		public void addError(int resId) {
			addError(mContext.getText(resId));
		}

		public void addButton(int btnId, int captionResId) {
			mStack.add(new Object[]{
				TYPE_BUTTON,
				btnId,
				mContext.getText(captionResId)
			});
		}

		/**
		 * Lines wrap at width pixels, so a 200-pixel width wraps text with paint at 200 and fixes
		 * getHeight().
		 */
		public PopupContent build(int width, TextPaint textPaint,
				TextPaint titlePaint, TextPaint errorPaint) {
			Object[] result = new Object[mStack.size()];
			for (int i=0; i<mStack.size(); i++) {
				Object[] record = mStack.get(i);
				int recordType = (Integer)record[0];
				if (recordType == TYPE_TEXT || recordType == TYPE_ERROR) {
					TextPaint paint;
					if (recordType == TYPE_TEXT)
						paint = (Boolean)record[2] ? titlePaint : textPaint;
					else
						paint = errorPaint;

					@SuppressWarnings("deprecation")
					StaticLayout layout = new StaticLayout(
							(CharSequence)record[1],
							paint,
							width,
							Layout.Alignment.ALIGN_NORMAL,
							1,
							0,
							true);
					result[i] = layout;
				}
				else if (recordType == TYPE_BUTTON) {
					result[i] = DrawnView.makeButton(
							mContext,
							(Integer)record[1],
							(String)record[2]);
					// Package-visible flag that callers set before build() so new buttons start
					// disabled.
					if (mInitWithDisabledControls)
						((DrawnView)result[i]).enabled = false;
				}
			}
			return new PopupContent(result);
		}
	}
}
