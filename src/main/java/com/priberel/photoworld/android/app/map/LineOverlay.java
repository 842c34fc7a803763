package com.priberel.photoworld.android.app.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

/**
 * Displays line between pairs of user items where implied.
 */
public class LineOverlay extends Overlay {
	/**
	 * Flat list of pairs: even index is the "from" item, odd index the "to" item. addLine() keeps
	 * the size even.
	 */
	ArrayList<UserOverlay.UserItem> mLines = new ArrayList<UserOverlay.UserItem>();
	private Point mTempPoint = new Point();
	Paint mPaint = new Paint();
	
	public LineOverlay() {
		mPaint.setStrokeWidth(5);
		mPaint.setColor(Color.argb(180, 135, 133, 242));
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		if (!shadow) {
			for (int i=0; i<mLines.size(); i+=2) {
				UserOverlay.UserItem from = mLines.get(i);
				UserOverlay.UserItem to = mLines.get(i+1);
				
				// If either of these points are null, then the end-node
				// hasn't been seen yet, so skip the line for now.
				if (from.point == null || to.point == null)
					continue;
				
				mapView.getProjection().toPixels(from.point, mTempPoint);
				// Copied out before mTempPoint is reused for the second end.
				int fromX = mTempPoint.x, fromY = mTempPoint.y;
				mapView.getProjection().toPixels(to.point, mTempPoint);
				canvas.drawLine(fromX, fromY,
						mTempPoint.x, mTempPoint.y, mPaint);
			}
		}
	}
	
	public void reset() {
		mLines.clear();
	}
	
	
	public void addLine(UserOverlay.UserItem from, UserOverlay.UserItem to) {
		// Only checked when assertions are enabled.
		assert from != null && to != null;
		mLines.add(from); mLines.add(to);
	}
	
	
	public void deleteLinesForUser(UserOverlay.UserItem user) {
		// The array is organized in pairs from-to.
		for (int i = mLines.size()-1; i >= 0; i -= 2) {
			UserOverlay.UserItem from = mLines.get(i);
			UserOverlay.UserItem to = mLines.get(i-1);
			if (from == user || to == user) {
				// Splice this line out.
				mLines.remove(i);
				mLines.remove(i-1);
			}
		}
	}
}
