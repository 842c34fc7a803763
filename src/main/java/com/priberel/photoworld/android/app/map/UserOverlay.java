package com.priberel.photoworld.android.app.map;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.priberel.photoworld.android.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/*
 * Overlay which draws multiple user markers on the map at the same time,
 * with a popup showing content for the selected user.
 */
public class UserOverlay extends Overlay {
	
	public static final int SELF_ID = -1;
	
	// Constants denoting marker types.
	// Don't change these numbers, they are used as indices into the
	// drawable and paint arrays.
	public static final int MARKER_OTHER = 0;
	public static final int MARKER_SELF = 1;
	public static final int MARKER_ACTIVE = 2;
	public static final int MARKER_THREAD = 3;
	private static final int _MARKER_COUNT = 4; // internal
	
	/** Index of the silhouette drawable, used when a user has no avatar. */
	private final static int SILHOUETTE = 4;
	
	private Context mContext;
	
	public static class UserItem {
		// The GeoCoordinates the user should be drawn to.
		// May be null
		public GeoPoint point = null;
		// Bounds relative to GeoPoint: describes the rect the user
		// icon occupies, with the bottom center at (0,0).
		// Will be empty initially until measured.
		public Rect bounds = new Rect();
		
		// If this is set, this user item is basically reduced to only
		// draw the marker specified, but otherwise shares all information
		// with another user.
		public Long redirect = null;
		
		// The marker icon drawn.
		// One of the MARKER_ constants.
		public int marker = UserOverlay.MARKER_SELF;
		// A string resource id of the text content drawn,
		// may be -1 to not display any.
		public int content = -1;
		// The avatar drawn within the marker, may be null.
		public Drawable icon = null;
		// Error message to draw, may be null.
		public CharSequence error = null;
		// Any further options - Object[] of { long id, CharSequence title }
		public Object[] options = null;
		
		public long userId;
		
		public UserItem(long userId) {
			this.userId = userId;
			this.bounds.setEmpty();
		}
	}
	
	/**
	 * Insertion order decides draw order and which users autoRemoveUsers drops first. Updating an
	 * existing user does not change its position.
	 */
	private LinkedHashMap<Long, UserItem> mUsers = new LinkedHashMap<Long, UserItem>();
	// While this is set, no tap events will be processed.
	private boolean mLocked = false;
	
	// Whether a touch gesture is currently in progress
	private boolean mIsPressed;
	
	// Currently selected item.
	private UserItem mSelectedItem;
	private UserItem mPressedItem;
	
	// A rectangle and a point instance to avoid allocations while drawing
	// and hit testing
	private Rect mTempRect = new Rect();
	private Point mTempPoint = new Point();
	
	/**
	 * Static, so it is loaded once from the first instance's context and shared by all later
	 * overlays. It has one extra slot past the markers for SILHOUETTE.
	 */
	private static Drawable[] DRAWABLES;
	
	// Height of the marker's nose below the avatar
	private final int mMarkerNoseHeight;
	// Amount of padding we should surround the user icon with
	private final int mMarkerPadding;
	// Width of popup boxes
	private final int mPopupWidthPortrait;
	private final int mPopupWidthLandscape;
	private int mPopupWidth;
	// The size to which user avatar should be scaled
	private final int mAvatarImgSize;
	
	// Avoiding having to make too many Paint instances.
	public static final int TITLE_PAINT = 0;
	/**
	 * Paint offsets are multiples of _MARKER_COUNT, so marker + offset never collides:
	 * MARKER_THREAD (3) + ERROR_PAINT (8) gives slot 11 of the 12 in mPaints.
	 */
	public static final int ERROR_PAINT = 8;
	public static final int NORMAL_PAINT = 4;
	private final TextPaint[] mPaints;
	
	private OnEventListener mEventListener;
	private DrawnView.OnDrawnViewEventListener mDrawnViewEventListener;
	
	// Generates the popup content for the selected user.
	public interface ContentGenerator {
		void generateContent(UserItem user, PopupContent.Builder builder);
	}
	
	private PopupContent mSelectedItemContent;
	private ContentGenerator mContentGenerator;
	
	
	public interface OnEventListener {
		// Will be called when an item was tapped while another item
		// was selected before.
		public void onSelectionChanged(UserItem item);
		
		// Will be called when a user icon was tapped.
		public void onTapped(UserItem user);
	}
	
	
	/**
	 * Construct a new UserOverlay instance.
	 */
	public UserOverlay(Context context) {
		mContext = context;
		
		Resources res = context.getResources();
		
		// Get a few frequently needed values
		mMarkerNoseHeight = res.getDimensionPixelSize(R.dimen.marker_nose_height);
		mMarkerPadding = res.getDimensionPixelSize(R.dimen.marker_padding);
		mPopupWidthLandscape = res.getDimensionPixelSize(R.dimen.popup_width_landscape); 
		mPopupWidthPortrait = res.getDimensionPixelSize(R.dimen.popup_width_portrait);
		mAvatarImgSize = res.getDimensionPixelSize(R.dimen.avatar_img_size);
		
		// Prepare our Paint objects. Some are for text drawings,
		// and some are just a convenience to have a mostly preconfigured
		// Paint object per marker type.
		mPaints = new TextPaint[_MARKER_COUNT * 3];
		// The outer loop walks marker types and the inner loop walks paint offsets; the slot is
		// their sum, so every one of the 12 slots is filled.
		for (int marker_type : new int[] { MARKER_OTHER, MARKER_SELF, MARKER_THREAD, MARKER_ACTIVE}) {
			for (int paint_type : new int[] { TITLE_PAINT, NORMAL_PAINT, ERROR_PAINT }) {
				TextPaint p = new TextPaint();
				p.setAntiAlias(true);
				mPaints[marker_type + paint_type] = p;
				if (paint_type == TITLE_PAINT) {
					p.setTextSize(res.getDimension(R.dimen.title_text_size));
					p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				} else if (paint_type == ERROR_PAINT) {
					p.setTextSize(res.getDimension(R.dimen.error_text_size));
					p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				}
				else {
					p.setTextSize(res.getDimension(R.dimen.normal_text_size));
				}
				p.setColor(0xffffffff);	
			}
		}
		// Slot ERROR_PAINT alone is the error paint for MARKER_OTHER (0 + 8).
		mPaints[ERROR_PAINT].setColor(0xffff0000);
		mPaints[MARKER_SELF + ERROR_PAINT].setColor(Color.argb(0xff, 166, 0, 0));
		mPaints[MARKER_THREAD + ERROR_PAINT].setColor(0xffff0000);
		mPaints[MARKER_ACTIVE + ERROR_PAINT].setColor(Color.argb(0xff, 255, 210, 51));
		
		// TODO: recreate on rotation
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mPopupWidth = mPopupWidthLandscape;
		else
			mPopupWidth = mPopupWidthPortrait;
		
		// Get drawables
		// TODO: these should replaced with ninepatch
		if (DRAWABLES == null) {
			Resources r = mContext.getResources();
			DRAWABLES = new Drawable[_MARKER_COUNT + 1];
			DRAWABLES[MARKER_OTHER] = r.getDrawable(R.drawable.marker_blue);
			DRAWABLES[MARKER_SELF] = r.getDrawable(R.drawable.marker_green);
			DRAWABLES[MARKER_THREAD] = r.getDrawable(R.drawable.marker_orange);
			DRAWABLES[MARKER_ACTIVE] = r.getDrawable(R.drawable.marker_red);
			DRAWABLES[SILHOUETTE] = r.getDrawable(R.drawable.silhouette);
		}
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// First draw all items, then the selected item, so that the
		// selected item with its bigger popup is drawn on top.
		for (UserItem item : mUsers.values()) {
			if (item == mSelectedItem)
				continue;
			drawItem(canvas, mapView, shadow, item);
		}
		if (mSelectedItem != null)
			drawItem(canvas, mapView, shadow, mSelectedItem);
	}
	
	public void drawItem(Canvas canvas, MapView mapView, boolean shadow, UserItem item) {
		if (item.point == null)
			return;
		
		Point tpoint = mTempPoint;
		mapView.getProjection().toPixels(item.point, tpoint);
		boolean isSelected = (item == mSelectedItem);
		
		// Measure the items if necessary
		// TODO: only selected need be measured
		if (item.bounds.isEmpty())
			measureItem(item);
		
		// Draw the marker pin
		Drawable marker = DRAWABLES[item.marker];
		marker.setBounds(item.bounds);
		drawAt(canvas, marker, tpoint.x, tpoint.y, shadow);
		
		// The avatar and popup are drawn only in the non-shadow pass, while the pin is drawn in
		// both.
		if (!shadow) {
			// Draw the avatar within the marker
			tpoint.offset(item.bounds.left, item.bounds.top);
			
			Drawable avatar = item.icon != null ? item.icon : DRAWABLES[SILHOUETTE];
			canvas.save();
			canvas.translate(tpoint.x + mMarkerPadding, tpoint.y + mMarkerPadding);
			avatar.setBounds(0, 0, mAvatarImgSize, mAvatarImgSize);
			avatar.draw(canvas);
			canvas.restore();
			
			// The popup sits to the right of the avatar. setDrawnAt records that offset for the
			// content.
			if (isSelected) {
				canvas.save();
				tpoint.set(
						tpoint.x + mAvatarImgSize + (2 * mMarkerPadding),
						tpoint.y + mMarkerPadding - 2);
				canvas.translate(tpoint.x, tpoint.y);
				mSelectedItemContent.draw(canvas);
				mSelectedItemContent.setDrawnAt(tpoint.x, tpoint.y);
				canvas.restore();
			}
		}
	}
	
	public void measureItem(UserItem item) {
		boolean isSelected = (item == mSelectedItem);
		
		if (!isSelected) {
			// Don't display the text, just measure up the basic marker pin.
			item.bounds.set(0, 0,
					mAvatarImgSize + (2 * mMarkerPadding),
					mAvatarImgSize + (2 * mMarkerPadding) + mMarkerNoseHeight);
		}
		else {
			// Generate our content
			if (mSelectedItemContent == null && mContentGenerator != null) {
				PopupContent.Builder builder = PopupContent.newBuilder(mContext);
				mContentGenerator.generateContent(item, builder);
				// Text width leaves room for the avatar plus padding left of it, right of it and
				// at the popup's right edge: 200 - 48 - 3*8 = 128.
				mSelectedItemContent = builder.build(
						mPopupWidth - mAvatarImgSize - (3 * mMarkerPadding), 
						mPaints[item.marker + NORMAL_PAINT],
						mPaints[item.marker + TITLE_PAINT],
						mPaints[item.marker + ERROR_PAINT]
				);
			}
			
			int popup_height = mSelectedItemContent.getHeight();
			// With zero height the bounds are left as they were. If setSelectedItem or
			// setUserStatus emptied them, they stay empty, so the item is measured again on the
			// next draw and skipped by hit testing.
			if (popup_height != 0) {
				// The content is at least one padding high, so a short popup still gets a full
				// marker body.
				final int total_height = 
					(mMarkerPadding * 2) + mMarkerNoseHeight
					+ Math.max(mMarkerPadding, popup_height);
				item.bounds.set(0, 0, mPopupWidth, total_height);
			}
		}
		
		// Bound this on the bottom center
		boundCenterBottom(item.bounds);
	}
	
	public void measureItemIfRequired(UserItem item) {
		if (item.bounds.isEmpty())
			measureItem(item);
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// If we have a selected item, onTap() should mean we deselect,
		// not that the tap is deliver to us.
		boolean had_selection = (getSelectedItem() != null);
		// Any tap that reaches the map clears the selection. onTapped(null) is always sent, and
		// onSelectionChanged(null) only if something was selected.
		setSelectedItem(null);
		if (mEventListener != null) {
			if (had_selection)
				mEventListener.onSelectionChanged(null);
			mEventListener.onTapped(null);
		}
		return super.onTap(p, mapView);
	}
	
	/**
	 * Signal the overlay that one of its items was tapped. It should
	 * select this item.
	 */
	public void onTap(UserItem item) {
		if (mLocked)
			return;
		
		// Set the new item, and raise events if the selected item changed.
		boolean had_selection = (getSelectedItem() != null);
		// A redirected item selects its target user, but listeners still receive the tapped item.
		if (item != null && item.redirect != null)
			selectUser(item.redirect);
		else
			setSelectedItem(item);
		if (mEventListener != null) {
			if (had_selection)
				mEventListener.onSelectionChanged(item);
			mEventListener.onTapped(item);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return handleMotionEvent(event, mapView, (int) event.getX(), (int) event.getY());
	}
	
	private boolean handleMotionEvent(MotionEvent event, MapView mapView, final int x, final int y) {
		boolean handled = false;

		int action = event.getAction();
		boolean action_down = (action == MotionEvent.ACTION_DOWN);
		boolean action_move = (action == MotionEvent.ACTION_MOVE);
		boolean action_up = (action == MotionEvent.ACTION_UP);
		
		UserItem item = getItemAtLocation(x, y, mapView);
		
		// If we have a selected item, it is possible the hit was in the
		// item's content. We'll react to that on its own.
		DrawnView hit_view = null;
		if (item == mSelectedItem && mSelectedItemContent != null)
			hit_view = mSelectedItemContent.getHitView(x, y);
		
		// Events are consumed while a press is in progress, when a press starts on an item, and
		// always while locked.
		if (mIsPressed || item != null && action_down || mLocked) {
			handled = true;
			
			// If not yet pressed, user probably has its finger down
			if (action_down) {
				mIsPressed = true;
				// An enabled view inside the popup takes the press instead of the marker itself.
				if (hit_view != null && hit_view.enabled) {
					hit_view.pressed = true;
				} else if (item != null) {
					mPressedItem = item;
				}
			} else if (action_move) {
				// Moving off every marker clears the pressed item, so releasing there fires no
				// tap.
				if (item == null)
					mPressedItem = null;
				else if (hit_view == null) {
					if (mSelectedItemContent != null)
						mSelectedItemContent.unpressAll();
				}
			} else if (action_up) {
				mIsPressed = false;
				if (hit_view != null) {
					if (hit_view.pressed && hit_view.enabled)
						if (mDrawnViewEventListener != null)
							mDrawnViewEventListener.onClick(hit_view);
					hit_view.pressed = false;
				} else if (item != null && item == mPressedItem) {
					onTap(item);
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture ends the press without a tap.
				mIsPressed = false;
				if (mSelectedItemContent != null)
					mSelectedItemContent.unpressAll();
			}
		}
		return handled;
	}

	private final static int MINIMUM_TOUCH_DIAMETER = ViewConfiguration.getTouchSlop() * 4;
	
	private UserItem getItemAtLocation(final int x, final int y, MapView mapView) {
		
		// For this we iterate over all items to find the closest item that
		// has (his centerpoint, or the touchable area around that) covered.
		// In case of multiple candidates, the one with the closer distance
		// is returned.
		final int MAX_DISTANCE = Integer.MAX_VALUE;
		int closest = MAX_DISTANCE;
		UserItem closest_item = null;
		
		ArrayList<UserItem> items = getItemsAtLocation(x, y, mapView);
		
		// If either the main item or one of its snippet elements was hit,
		// prefer for it to be selected instead of any other. This seems
		// more proper.
		for (int i = items.size() - 1; i >= 0; i--) {
			final UserItem item = items.get(i);
			
			if (item == mSelectedItem)
				return item;
			
			mapView.getProjection().toPixels(item.point, mTempPoint);
			// Item bounds are relative to the item's anchor pixel, so the touch point is shifted
			// into that space.
			int ix = x - mTempPoint.x;
			int iy = y - mTempPoint.y;
			
			Rect bounds = makeTouchableBounds(item.bounds);
			int xd = bounds.centerX() - ix;
			int yd = bounds.centerY() - iy;
			// Squared distance from the touch to the center of the touchable area. The ordering is
			// the same as real distance, so no square root is needed.
			int __dist = (xd * xd + yd * yd);
			if (__dist < closest) {
				closest = __dist;
				closest_item = item;
			}
		}
		
		return closest_item;
	}
	
	private ArrayList<UserItem> getItemsAtLocation(final int x, final int y, MapView mapView) {
		ArrayList<UserItem> items = new ArrayList<UserItem>(mUsers.size()); 
		
		for (UserItem item : mUsers.values()) {
			
			// If the marker was not drawn yet, its in no state to receive taps.
			if (item.point == null || item.bounds.isEmpty())
				continue;
			
			mapView.getProjection().toPixels(item.point, mTempPoint);
			Rect bounds = makeTouchableBounds(item.bounds);
			if (bounds.contains(x - mTempPoint.x, y - mTempPoint.y)) {
				items.add(item);
			}
		}
		
		return items;
	}
	
	/**
	 * The touchable area should be at least MINIMUM_TOUCH_DIAMETER
	 * big. This is set relative to the center of the bounds.
	 */
	private Rect makeTouchableBounds(final Rect _bounds) {
		
		final int bounds_width = _bounds.width();
		final int bounds_height = _bounds.height();
		
		if (bounds_width >= MINIMUM_TOUCH_DIAMETER
				&& bounds_height >= MINIMUM_TOUCH_DIAMETER)
			return _bounds;
		
		int cx = _bounds.centerX();
		int cy = _bounds.centerY();
		
		// Scale to minimum size
		int width = Math.max(MINIMUM_TOUCH_DIAMETER, bounds_width);
		int left  = cx - width / 2;
		int height = Math.max(MINIMUM_TOUCH_DIAMETER, bounds_height);
		int top = cy - height / 2;
		
		mTempRect.set(left, top, left + width, top + height);
		// The result may be the shared mTempRect, so it must be used before the next call.
		return mTempRect;
	}
	
	private static void boundCenterBottom(Rect r) {
		int w = r.width();
		int h = r.height();
		int w2 = w / 2;
		// Moves the rect so its bottom center sits on the anchor while keeping its size: a 5x10
		// rect becomes (-2, -9, 3, 1). Bottom is 1 because Rect bottoms are exclusive, so the
		// anchor row is covered. An empty rect becomes (0, 1, 0, 1) and stays empty.
		r.set(-w2, 1 - h, w - w2, 1);
	}
	
	/** Select a certain user, and return its UserItem instance. */
	public UserItem selectUser(long userId) {
		return setSelectedItem(mUsers.get(userId));
	}
	
	/** Unselect any user, ie. set no user as selected. */ 
	public void unselect() {
		setSelectedItem(null);
	}
	
	/** While locked, tapping markers has no effect. */
	public void lock() {
		mLocked = true;
	}
	
	public void unlock() {
		mLocked = false;
	}
	
	public UserItem getUser(long id) {
		return mUsers.get(id);
	}
	
	/** Add a new user to the overlay, or update an existing one.
	 * @param snippet A string resource id of the content to display in the
	 * infobox, or -1.
	 * @param marker One of the UserOverlay.MARKER_* constants.
	 * @param error The error message to display in the infobox.
	 * @param options Any additional data, an Object[] { long_id : int, title : CharSequence}. 
	 * @return The UserItem instance, but it should not be changed, but instead re-used
	 * by just calling this again.  
	 */
	public UserItem setUserStatus(long userId, int snippet, int marker, CharSequence error, Object[] options) {
		UserItem item = mUsers.get(userId);
		if (item == null) {
			item = new UserItem(userId);
			mUsers.put(userId, item);
		}
		
		else if (item == mSelectedItem) {
			// If you change the content of the selected user item, we
			// have to make sure the measured bounds and the content
			// view are invalidated as well.
			item.bounds.setEmpty();
			mSelectedItemContent = null;
		}	
		
		// Any earlier redirectUser is undone by a status update.
		item.redirect = null;
		item.content = snippet;
		item.error = error;
		item.marker = marker;
		item.options = options;
		
		return item;
	}
	
	/**
	 * Cause a certain user to instead draw another just like it.
	 * @param given_id The user who'll just draw like the other one
	 * @param other_id The one being drawn.
	 */
	public void redirectUser(long given_id, long other_id, int marker) {
		// As with setUserLocation, given_id must already be present in the overlay.
		UserItem item = getUser(given_id);
		item.marker = marker;
		item.content = -1;
		item.options = null;
		item.redirect = other_id;
	}
	
	public GeoPoint setUserLocation(long userId, double lat, double _lng) {
        // Converts degrees to the integer microdegrees GeoPoint expects, truncating: 52.5200081
        // becomes 52520008.
        GeoPoint location = new GeoPoint(
        		(int)(lat * 1000000),
        		(int)(_lng * 1000000));
        // The user must already exist from setUserStatus, or the next line throws
        // NullPointerException.
        UserItem item = mUsers.get(userId);
        item.point = location;
        return location;
	}
	
	/**
	 * Remove the user data for a certain user.
	 * @return true if user was selected, which is now no longer the case.
	 */
	public boolean removeUser(long userId) {
		boolean was_selected = false;
		// The selection is cleared before removal so the removed item is no longer drawn as the
		// selected item.
		if (mSelectedItem != null && mSelectedItem.userId == userId) {
			was_selected = true;
			unselect();
		}
		mUsers.remove(userId);
		return was_selected;
	}
	
	public boolean removeUser(UserItem item) {
		return removeUser(item.userId);
	}
	
	public void autoRemoveUsers(int max_count) {
		// Remove the oldest users until at most max_count remain
		Iterator<Long> iter = mUsers.keySet().iterator();
		// Removes users in the order they were first added. If max_count is at least the current
		// size, nothing is removed; a negative max_count removes everyone.
		int remove_count = Math.max(0, mUsers.size() - max_count);
		for (int i = 0; i < remove_count; i++) {
			// A removed user that was selected is unselected, as in removeUser().
			long userId = iter.next();
			if (mSelectedItem != null && mSelectedItem.userId == userId)
				unselect();
			iter.remove();
		}
	}
	
	/**
	 * Reset the overlay, remove all user data.
	 */
	public void reset() {
		mUsers.clear();
		mPressedItem = null;
		
		setSelectedItem(null);
		
		mLocked = false;
	}
	
	public void setDrawnViewEventListener(DrawnView.OnDrawnViewEventListener listener) {
		mDrawnViewEventListener = listener;
	}
	
	public void setEventListener(OnEventListener listener) {
		mEventListener = listener;
	}
	
	private UserItem setSelectedItem(UserItem item) {
		if (mSelectedItem != item) {
			
			// Since our drawn overlays has to update, make sure any
			// bounds not matching our actual size are updated on
			// next call to draw().
			if (mSelectedItem != null)
				mSelectedItem.bounds.setEmpty();
			if (item != null)
				item.bounds.setEmpty();
			
			// Reset the view
			mSelectedItemContent = null;
			
			mSelectedItem = item;
		}
		return mSelectedItem;
	}
	
	/**
	 * Return the currently selected user, or null if none.
	 */
	public UserItem getSelectedItem() {
		return mSelectedItem;
	}
	
	/** If an item is selected, return its content view. */
	public PopupContent getSelectedItemContent() {
		return mSelectedItemContent;
	}
	
	public ContentGenerator getContentGenerator() {
		return mContentGenerator;
	}
	
	public void setContentGenerator(ContentGenerator gen) {
		mContentGenerator = gen;
	}
	
}
