package com.priberel.photoworld.android.app.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

/**
 * A convenient subclass for Map View with integrated helper agents to
 * draw user markets, connection lines and the like.
 */
public class CustomMapView extends MapView {	
	/**
	 * Fraction of the larger view dimension, e.g. 0.03 * 800 = 24 px on a 480x800 view.
	 */
	private static final float SCROLL_PADDING = 0.03f;

	// Scroll method constants
	private static final int NO_SCROLL = 1;
	private static final int SCROLL_CENTER = 2;
	private static final int SCROLL_BOUNDS = 3;

	private LineOverlay mLines;
	private UserOverlay mUsers;
	
	public ThreadStatusHelper mThreadStatusHelper;
	
	/**
	 * Shared scratch objects. Every method using them overwrites the previous contents, and both
	 * animateTo() variants use mTempPoint.
	 */
	private Point mTempPoint = new Point();
	private Rect mTempRect = new Rect();
	
	/**
	 * Pending {popupUser, secondUser} pair, held until the first layout.
	 */
	private long[] mScheduledSelectTwo;
	
	public CustomMapView(Context context, String key) {
		super(context, key);
		this.setBuiltInZoomControls(true);
		
		mLines = new LineOverlay();
		getOverlays().add(mLines);
		
		mUsers = new UserOverlay(getContext());
		mUsers.setEventListener(mUserOverlayEventListener);
		getOverlays().add(mUsers);
		
		mThreadStatusHelper = new ThreadStatusHelper(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		mThreadStatusHelper.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	public void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		mThreadStatusHelper.loadState(outState);
	}
	
	public void setControlEnabledState(boolean enable) {
		mThreadStatusHelper.setControlEnabledState(enable);
	}
	
	UserOverlay.OnEventListener mUserOverlayEventListener = new UserOverlay.OnEventListener() {
		
		@Override
		public void onSelectionChanged(UserOverlay.UserItem newItem) {
		}
		
		@Override
		public void onTapped(UserOverlay.UserItem item) {
			if (item != null) {
				// Forward to latest capture.
				UserOverlay.UserItem u = item;
				// Only one redirect step is followed.
				if (item.redirect != null)
					u = getUsers().getUser(item.redirect);
				
				animateTo(u, SCROLL_BOUNDS);
			}
		}
	};
	
	// Set once the view has been laid out for the first time.
	private boolean mIsLayedOut = false;
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Runs the deferred showTwoSelectOne() only on the first layout. The pending pair is then
		// cleared so it runs once.
		if (!mIsLayedOut) {
			mIsLayedOut = true;
			if (mScheduledSelectTwo != null) {
				showTwoSelectOne(mScheduledSelectTwo[0], mScheduledSelectTwo[1]);
				mScheduledSelectTwo = null;
			}
				
		}
	}
	
	/**
	 * Get a distance in pixel from the edge of the MapView that
	 * makes a reasonable scroll border for popups and such.
	 */
	public int getScrollPadding() {
		return (int)(SCROLL_PADDING * Math.max(getHeight(), getWidth()));
	}


	/**
	 * Reset all associated components, such as overlays.
	 */
	public void reset() {
		getUsers().reset();
		getLines().reset();
		mThreadStatusHelper.reset();
	}
	
	
	/**
	 * Loads an old ClientPeerThread and replays the relevant
	 * parts.
	 *  
	 * @param thread Thread to replay.
	 */
	public void apply(ThreadStatusHelper.ClientThreadStatus thread) {
		mThreadStatusHelper.apply(thread, false);
		invalidate();
	}
		
	
	/**
	 * Return the thread object that is currently active.
	 */
	public ThreadStatusHelper.ClientThreadStatus getCurrentThread() {
		return mThreadStatusHelper.mCurrent;
	}


	/**
	 * Return true if the specified user is currently selected,
	 * false otherwise. 
	 */
	public boolean isSelected(long userId) {
		UserOverlay.UserItem selected = getUsers().getSelectedItem();
		if (selected == null)
			return false;
		return selected.userId == userId;
	}


	public UserOverlay.UserItem setUserStatus(long userId, int newStatus, int marker, CharSequence changedName, Object[] changedNameParams) {
		UserOverlay.UserItem updated = getUsers().setUserStatus(userId, newStatus, marker, changedName, changedNameParams);
		
		// The way this is laid out, the map does not necessarily know
		// whether a certain piece of information is interesting or
		// not. For example, there may be changes to the status of a
		// user that is not currently focused in the map, in which case
		// we ignore it.
		UserOverlay.UserItem selected = getUsers().getSelectedItem();
		// Other users' changes are applied without a redraw. The updated item is returned either
		// way.
		if (selected != null && selected.userId == userId)
			invalidate();
		
		return updated;
	}
	
	public void setUserStatus(long userId, int newStatus, int marker) {
		setUserStatus(userId, newStatus, marker, null, null);
	}

	public void setUserLocation(long userId, Location location) {
		// location must be non-null. The map keeps following the selected user as it moves.
		GeoPoint ng = getUsers().setUserLocation(userId, location.getLatitude(), location.getLongitude());

		// Follow
		UserOverlay.UserItem user = getUsers().getSelectedItem();
		if(user != null && user.userId == userId) {
			getController().animateTo(ng);
		}
		
	}
	
	public void redirectUser(long fromUser, long toUser, int messageMarker) {
		UserOverlay.UserItem selected = getUsers().getSelectedItem();
		// The selection moves to toUser before the overlay applies the redirect.
		if (selected != null && selected.userId == fromUser)
			selectUser(toUser, SCROLL_BOUNDS);
		
		getUsers().redirectUser(fromUser, toUser, messageMarker);
	}
	
	public void selectUser(long userId, int scrollMethod) {
		UserOverlay.UserItem u = getUsers().selectUser(userId);
		// A null point means no location is known yet. The user is still selected, but nothing
		// scrolls.
		if (u.point != null) {
			animateTo(u, scrollMethod);
		}
	}
	
	public void selectUser(long userId) {
		selectUser(userId, SCROLL_CENTER);
	}
	
	public void gotoUser(long userId)
	{
		UserOverlay.UserItem user = getUsers().getUser(userId);
		// if we're trying to go to a user who has already uploaded his/her image... instead go to image
		if (user.redirect != null) {
			this.selectUser(user.redirect, SCROLL_CENTER);
		}
		else {
			selectUser(userId, SCROLL_CENTER);
		}
	}
	
	/**
	 * Like selectUser() and animateTo(), but additionally ensures that the selected
	 * peer (the one with the popup bubble) is scrolled too, and within reasonable
	 * restrictions zoom/pan of the map view. This is for when you want to show the
	 * user information about the two connected peers prominently.
	 *
	 * @param popupUser The peer that should receive the information popup.
	 * @param secondUser The peer affected by the popped up message.
	 */
	public void showTwoSelectOne(long popupUser, long secondUser)
	{
		if (!mIsLayedOut) {
			// Getting the zoom and scroll right requires the view
			// to be properly laid out, to determine dimensions. Of
			// course, do that now will result in the popup drawing
			// with the wrong placement. So we schedule this to happen
			// as soon as possible.
			mScheduledSelectTwo = new long[]{popupUser, secondUser};
		}
		else {
			// Ensure the user carrying the popup is selected, and apply scrolling to
			// it.
			UserOverlay.UserItem popup = getUsers().selectUser(popupUser);
			
			// Below, we scroll so both the popup-element and the second peer appear
			// in a reasonable fashion. Get the item corresponding to the second peer,
			// though we don't make it selected since we don't actually need the popup,
			// and don't bother to scroll it to a reasonable location.
			UserOverlay.UserItem second = getUsers().getUser(secondUser);
			
			animateTo(popup, second);
		}
	}
	
	public void animateTo(UserOverlay.UserItem u, int scrollMethod)
	{
		// NO_SCROLL returns before the item is measured.
		if (scrollMethod == NO_SCROLL) {
			return;
		}
		// u.bounds must be measured before it is offset below.
		getUsers().measureItemIfRequired(u);
		
		if (scrollMethod == SCROLL_BOUNDS) {
			Point proj = mTempPoint;
			getProjection().toPixels(u.point, proj);
			
			Rect bounds = mTempRect;
			// The bounds are relative to the item's point, so they are shifted to screen pixels.
			bounds.set(u.bounds);
			bounds.offset(proj.x, proj.y);
			
			// Allow some space between the popup and the border of the map
			// view, so we don't end up with the popup border touching the map
			// border.
			int padding = getScrollPadding();
			
			// How much the popup overlaps the map view border. For these, we
			// start with the idea to show the also full popup, plus some paddding
			// to the side.
			int offsetX = 0;
			int offsetY = 0;
			// A negative offset moves the centre left, e.g. padding 24 and left 10 give -14. On
			// the right, width 480 and right 470 give 470 - 480 + 24 = 14.
			if (bounds.left < padding) {
				// And now we are off the screen to the left. In order to show
				// the full popup, minus padding to the side, the center of
				// the map need to be moved the given pixels to the left.
				offsetX = bounds.left - padding;
			}
			else if (bounds.right > this.getWidth() - padding) {
				// We are too much to the right.
				offsetX = bounds.right - this.getWidth() + padding;
			}
			if (bounds.top < padding) {
				offsetY = bounds.top - padding;
			}
			else if (bounds.bottom > this.getHeight() - padding) {
				offsetY = bounds.bottom - this.getHeight() + padding;
			}
			
			// The offsets are applied in pixel space to the current centre, then converted back to
			// a GeoPoint.
			proj = mTempPoint;
			getProjection().toPixels(this.getMapCenter(), proj);
			proj.offset(offsetX, offsetY);
			GeoPoint center = getProjection().fromPixels(proj.x, proj.y);
			getController().animateTo(center);
		}
		else if (scrollMethod == SCROLL_CENTER) {
			Point proj = mTempPoint;
			getProjection().toPixels(u.point, proj);
			// Targets a point half the item's bounds height above the item's point.
			proj.y -= u.bounds.height() / 2;
			GeoPoint popup = getProjection().fromPixels(proj.x, proj.y);
			getController().animateTo(popup);
		}
	}
	
	
	/**
	 * Animate to a position and zoom level, so that both users
	 * appear on the map.
	 */
	public void animateTo(final UserOverlay.UserItem u1, final UserOverlay.UserItem u2)
	{
		final Projection p = getProjection();
		final MapController c = getController();
		final GeoPoint g1 = u1.point;
		final GeoPoint g2 = u2.point;
		
		getUsers().measureItemIfRequired(u1);
		getUsers().measureItemIfRequired(u2);
		
		int padding = getScrollPadding();
		final Rect full = new Rect();
		final Rect bound1 = new Rect();
		final Rect bound2 = new Rect();
		
		// To be run each time we want to ensure we have updated
		// bounding box measurements, which gives us a way to
		// to change the view zoom level at the same time.
		Runnable updateMeasurements = new Runnable() {
			
			@Override
			public void run() {
				p.toPixels(g1, mTempPoint);
				bound1.set(u1.bounds);
				bound1.offset(mTempPoint.x, mTempPoint.y);
				
				p.toPixels(g2, mTempPoint);
				bound2.set(u2.bounds);
				bound2.offset(mTempPoint.x, mTempPoint.y);
				
				full.top = Math.min(bound1.top, bound2.top);
				full.bottom = Math.max(bound1.bottom, bound2.bottom);
				full.right = Math.max(bound1.right, bound2.right);
				full.left = Math.min(bound1.left, bound2.left);
			}
		};

		updateMeasurements.run();
		
		// Find out what the overall dimensions are of our overlays, and
		// set a zoom level that shows both, unless it means we would show
		// them too small.
		int width = this.getWidth();
		int height = this.getHeight();
		// Zooms in while the pair fits or the zoom is below 4. It stops once setZoom() no longer
		// changes the level.
		if (full.width() < width && full.height() < height) {
			// Could in fact be bigger!
			int lastZoom = -1;
			while (
					// Not so far in width or height ...
					((full.width() < width && full.height() < height)
					// .. or zoom level is still below the minimum ...
					|| getZoomLevel() < 4)
					// ... and it's still making things bigger
					&& lastZoom != getZoomLevel()) {
				lastZoom = getZoomLevel();
				c.setZoom(getZoomLevel() + 1);
				updateMeasurements.run();
			}
			// We are now a bit too deep, which fixes the width or height, or
			// both. (If we guessed right, we might want to do one less step).
			c.setZoom(Math.max(lastZoom, 4));
			updateMeasurements.run();
		}
		else if (full.width() >= width || full.height() >= height) {
			// In fact, our overlays don't even fit onto the screen...
			while ((full.width() >= width || full.height() >= height)
					&& getZoomLevel() > 4) {
				c.setZoom(getZoomLevel() - 1);
				updateMeasurements.run();
			}
		}
		
		// Zoom level set. Center on both views; if they don't fit,
		// keep the popup user's view on screen instead.
		int x = full.centerX(), y = full.centerY();	
		// Still too wide: keep the popup user's side in view. E.g. width 480, padding 24 and
		// bound1.left 100 give x = 100 - 24 + 240 = 316, so bound1 starts 24 px from the left
		// edge.
		if (full.width() > width) {
			// Too wide. Align the popup user's view with the side of the
			// screen it lies on relative to the second user.
			if (bound1.left < bound2.left)
				x = bound1.left - padding + width / 2;
			else
				x = bound1.right + padding - width / 2;
		}
		if (full.height() > height) {
			if (bound1.top < bound2.top)
				y = bound1.top - padding + height / 2;
			else
				y = bound1.bottom + padding - height / 2;
		}
		
		// animateTo only seems to work with geopoints, so translate our
		// now pixel coordinates.
		GeoPoint center = p.fromPixels(x, y);
		c.animateTo(center);
	}
	
	
	/**
	 * Remove the user with the given id, and ist associated items (i.e.
	 * connection lines, popup message) from the display.
	 * 
	 * @return True if the user was previously displayed, False if unkown.
	 */
	public boolean removeUser(long userId)
	{
		UserOverlay.UserItem user = getUsers().getUser(userId);
		// Lines are removed first, while the item is still available.
		getLines().deleteLinesForUser(user);
		return getUsers().removeUser(user);
	}
	
	public void addLine(long fromUserId, long toUserId)
	{
		getLines().addLine(getUsers().getUser(fromUserId), getUsers().getUser(toUserId));
	}

	public void lock() {
		getUsers().lock();
	}
	
	public void unlock() {
		getUsers().unlock();
	}
	
	public final UserOverlay getUsers() {
		return mUsers;
	}
	
	public final LineOverlay getLines() {
		return mLines;
	}

}
