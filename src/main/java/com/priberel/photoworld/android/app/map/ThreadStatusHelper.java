package com.priberel.photoworld.android.app.map;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;

import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns server thread updates into map markers, lines, selection and popup content. It is also the
 * user overlay's content generator.
 */
public class ThreadStatusHelper implements UserOverlay.ContentGenerator {

	private CustomMapView mMap;
	private Context mContext;
	ClientThreadStatus mCurrent;
	private boolean mControlsEnabled;
	private Location mTempLocation;
	
	static final String REMOTE_LOCATION_PROVIDER = "photoworld-server";

	/**
	 * Popup content types stored on markers and switched on in generateContent.
	 */
	public static final int CNT_PROFILE = 0;
	public static final int CNT_NONE = 1;
	public static final int CNT_SPINNING = 2;
	public static final int CNT_FINDING_PEER = 3;
	public static final int CNT_AWAITING_CONFIRMATION = 4; // to spin
	public static final int CNT_AWAITING_PHOTO = 5;
	public static final int CNT_ASKED_TO_PHOTO = 6;
	public static final int CNT_MAKING_PHOTO = 7;
	public static final int CNT_UPLOADING = 8;
	/**
	 * Shares the value 1 with CNT_NONE, so content set as CNT_NONE renders the waiting popup in
	 * generateContent.
	 */
	public static final int CNT_WAITING = 1;
	public static final int CNT_INITIAL_WAITING = 9;
	
	public static final int BUTTON_SUBMIT_SPIN = 1;
	public static final int BUTTON_ACCEPT_PHOTO_REQUEST = 2;
	public static final int BUTTON_REFUSE_PHOTO_REQUEST = 3;
	public static final int BUTTON_OPEN_CAMERA = 4;
	
	public ThreadStatusHelper(CustomMapView map) {
		// A single Location is reused for every marker placement.
		mTempLocation = new Location(REMOTE_LOCATION_PROVIDER);
		mMap = map;
		mContext = mMap.getContext();
		mControlsEnabled = true;
		map.getUsers().setContentGenerator(this);
	}
	
	/**
	 * Reset the entire thread status object.
	 */
	public void reset() {
		mCurrent = null;
		mMap.setUserStatus(UserOverlay.SELF_ID, CNT_NONE, UserOverlay.MARKER_SELF);
	}

	void saveState(Bundle state) {
		// Only the control enabled flag is saved here.
		state.putBoolean("control-state", mControlsEnabled);
	}

	void loadState(Bundle state) {
		boolean enabled = state.getBoolean("control-state");
		setControlEnabledState(enabled);
	}

	/**
	 * Also pushes the flag into the popup that is open now. Popups built later pick it up in
	 * generateContent.
	 */
	void setControlEnabledState(boolean enabled) {
		mControlsEnabled = enabled;
		if (mMap.getUsers().getSelectedItemContent() != null)
			mMap.getUsers().getSelectedItemContent().setControlEnabledState(enabled);
	}
	
	/**
	 * Order matters. Peers are updated first, then our own status, then controls, and the update
	 * is stored last. Every branch compares against mCurrent, which still holds the previous
	 * state.
	 */
	public void apply(ClientThreadStatus update, boolean extraError) {
		boolean hasCurrent = mCurrent != null;

		// Some update messages may not contain complete information, as
		// described in the protocol. Make sure our status is least
		// always complete.
		if (!update.isComplete()) {
			// An incomplete update with no previous state cannot be filled in.
			if (!hasCurrent)
				throw new RuntimeException();
			// Takes over the previous protocol data as a whole. Status and error stay those of the
			// update.
			update.merge(mCurrent.mData);
		}

		/*
		 * First, deal with updates to the previous and next users.
		 */
		boolean selectionWasRemoved = false;

		// See whether the peer(s) changed.
		if (!hasCurrent || !sameId(mCurrent.getPrevId(), update.getPrevId())) {
			// If the old peer's marker was selected, remember it so the waiting branch can follow
			// the thread.
			if (hasCurrent && mCurrent.getPrevious() != null)
				// Remove the previous peer's marker, or just the text?
				if (removeUserMarker(mCurrent.getPrevious()))
					selectionWasRemoved = true;
			if (update.getPrevious() != null) {
				setUserMarker(update.getPrevious());
				// Connects our own marker to the new peer.
				mMap.addLine(UserOverlay.SELF_ID, update.getPrevId());
			}
		}
		if (!hasCurrent || !sameId(mCurrent.getNextId(), update.getNextId())) {
			if (hasCurrent && mCurrent.getNext() != null)
				if (removeUserMarker(mCurrent.getNext()))
					selectionWasRemoved = true;
			if (update.getNext() != null) {
				setUserMarker(update.getNext());
				mMap.addLine(UserOverlay.SELF_ID, update.getNextId());
			}
		}

		/*
		 * Make appropriate changes to state and to the user.
		 */
		final int new_status = update.getStatus();

		// No thread
		if (new_status == ClientThreadStatus.REMOVED_OR_NONE) {
			// -1 means no error message is shown.
			int error = -1;
			if (hasCurrent && update.getId() != mCurrent.getId()) {
				// The thread we had was replaced by a different one.
				error = R.string.generic_removed_error;
			}
			else if (hasCurrent) {
				// We used to have a thread; try to create a somewhat useful error message.
				int status = mCurrent.getStatus();
				if (status == ClientThreadStatus.SPINNING)
					error = R.string.spin_now_error;
				else if (status == ClientThreadStatus.WAITING_FOR_PHOTO) {
					// The server flag tells us whether or not to show this error.
					if (update.mData.hasFlag() && update.mData.getFlag() == false)
						error = R.string.await_photo_error;
				}
				else if (status == ClientThreadStatus.WAITING_FOR_PEER)
					error = R.string.finding_peer_error;
				else if (status == ClientThreadStatus.MAKING_PHOTO)
					error = R.string.making_photo_error;
				else if (status == ClientThreadStatus.CONFIRM_MAKING_PHOTO)
					error = R.string.asked_to_make_photo_error;
			}
			// Update my own marker.
			mCurrent = null;
			mMap.setUserStatus(UserOverlay.SELF_ID, CNT_NONE, UserOverlay.MARKER_SELF,
					error != -1 ? mContext.getText(error) : null,
					null);
			mMap.selectUser(UserOverlay.SELF_ID);
			mMap.unlock();
		}
		// A request has been made to us to make a photo
		else if (new_status == ClientThreadStatus.CONFIRM_MAKING_PHOTO) {
			// This state requires a previous peer. Without one, getPrevious() returns null.
			long id = update.getPrevious().getId();
			mMap.setUserStatus(id, CNT_ASKED_TO_PHOTO, UserOverlay.MARKER_ACTIVE,
					update.getError(), getCntOptions(update.getPrevious()));
			mMap.redirectUser(UserOverlay.SELF_ID, id, UserOverlay.MARKER_THREAD);
			mMap.showTwoSelectOne(id, UserOverlay.SELF_ID);
			mMap.lock();
		}
		// We're making a photo ourselves right now
		else if (new_status == ClientThreadStatus.MAKING_PHOTO) {
		    // Store some extra information that would be otherwise only sent
            // once in replies such as SUBMIT_SPIN_RESPONSE. This is merely used
		    // for display purposes.
		    Object[] options;
		    // Options are nickname and iteration. generateContent shows options[1] as the thread
		    // number when the array has at least 2 entries.
		    if (update != null && update.mData != null && update.mData.hasIteration())
		        options = new Object[] {
		                update.getPrevious().getData().getNickname(),
		                update.mData.getIteration()};
		    else
		        options = getCntOptions(update.getPrevious());
			long id = update.getPrevId();
			mMap.setUserStatus(id, CNT_MAKING_PHOTO, UserOverlay.MARKER_ACTIVE,
					update.getError(), options);
			mMap.redirectUser(UserOverlay.SELF_ID, update.getPrevId(), UserOverlay.MARKER_THREAD);
			mMap.showTwoSelectOne(update.getPrevId(), UserOverlay.SELF_ID);
			mMap.lock();
		}
		// We're uploading. Silently change icon.
		else if (new_status == ClientThreadStatus.UPLOADING && update.getPrevious() != null) {
			long id = update.getPrevId();
			// As we came from MAKING_PHOTO state, we already have the text set,
			// thus we simply pass no text here.
			mMap.setUserStatus(id, CNT_UPLOADING, UserOverlay.MARKER_ACTIVE);
			mMap.redirectUser(UserOverlay.SELF_ID, update.getPrevId(), UserOverlay.MARKER_THREAD);
			mMap.showTwoSelectOne(update.getPrevId(), UserOverlay.SELF_ID);
			mMap.lock();
		}
		// Initial state: Can press spin. Peer may or may not be available.
		else if (new_status == ClientThreadStatus.SPINNING) {
			// Whether we just came from making or uploading a photo, i.e. continue within a thread.
			boolean hasPreviousSubmissions = hasCurrent && (mCurrent.getStatus() == ClientThreadStatus.MAKING_PHOTO
					|| mCurrent.getStatus() == ClientThreadStatus.UPLOADING);
			// Optional flag sent by the server for some SPINNING states.
			boolean isProbablyWaiting = update.mData.hasFlag() && update.mData.getFlag() == true;
			// For the title, we display some statistics according to varying server-provided
			// input.
			Object[] options = new Object[] {
					hasPreviousSubmissions,
					isProbablyWaiting,
					update != null && update.mData != null && update.mData.hasIteration() ?
					        update.mData.getIteration() : null
			};
			// generateContent reads options[0] as a Boolean to pick the title and options[2] as
			// the thread number or null. Keep these indices in step.
			mMap.setUserStatus(UserOverlay.SELF_ID, CNT_SPINNING, UserOverlay.MARKER_ACTIVE, null, options);
			// We have a peer already
			if (update.getPrevious() != null) {
				mMap.showTwoSelectOne(UserOverlay.SELF_ID, update.getPrevId());
				mMap.lock();
			}
			else {
				mMap.selectUser(UserOverlay.SELF_ID);
				mMap.unlock();
			}
		}
		// Waiting for a peer to submit. The server either doesn't have
		// anyone available to help us out, or we're waiting for the peer to
		// upload a photo after a submitSpin(). The states is only different
		// in that it means a different title and an active upload button in
		// the latter case.
		else if (new_status == ClientThreadStatus.WAITING_FOR_PEER
				|| new_status == ClientThreadStatus.WAITING_FOR_PHOTO) {

			// The map is unlocked in both sub-cases below.
			mMap.unlock(); 

			// Follow the thread to the new peer only if the selection was
			// removed, there was no previous status, or our own marker was
			// selected. This prevents the map jumping around more than neccessary.
			boolean redirectUser = selectionWasRemoved ||
				   !hasCurrent || mMap.isSelected(UserOverlay.SELF_ID);

			if (update.getNext() != null) {
				long id = update.getNext().getId();
				if (new_status == ClientThreadStatus.WAITING_FOR_PHOTO) {
					mMap.setUserStatus(id, CNT_AWAITING_PHOTO, UserOverlay.MARKER_ACTIVE,
							null, getCntOptions(update.getNext()));
				}
				else {
					mMap.setUserStatus(id, CNT_AWAITING_CONFIRMATION, UserOverlay.MARKER_ACTIVE,
							null, getCntOptions(update.getNext()));
				}
				mMap.redirectUser(UserOverlay.SELF_ID, id, UserOverlay.MARKER_THREAD);
				if (redirectUser)
					mMap.showTwoSelectOne(id, UserOverlay.SELF_ID);
			}
			else {
				// The error may be a bit misplaced in the UI in that it is shown
				// right above the spinner.
				CharSequence error = null;
				// An error is shown only when we had a next peer and have now lost it.
				if (hasCurrent && mCurrent.getNext() != null)
					error = mContext.getText(R.string.await_confirm_error);
				mMap.setUserStatus(UserOverlay.SELF_ID, CNT_FINDING_PEER, UserOverlay.MARKER_THREAD,
						error, null);
				if (redirectUser)
					mMap.selectUser(UserOverlay.SELF_ID);
			}
		}

		/*
		 * Rebuild list of enabled buttons.
		 */
		if (mCurrent == null && update != null || mCurrent.getStatus() != update.getStatus())
			setControlEnabledState(true);

		/*
		 * Set data.
		 */
		mCurrent = update;
	}

	/**
	 * A status code plus the protocol data. Null data means the update is incomplete, and the id
	 * and peer getters need data to be set.
	 */
	public static class ClientThreadStatus {
		final static public int REMOVED_OR_NONE = 1;
		final static public int CONFIRM_MAKING_PHOTO = 2;
		final static public int MAKING_PHOTO = 3;
		final static public int SPINNING = 4;
		final static public int WAITING_FOR_PEER = 5;
		final static public int WAITING_FOR_PHOTO = 6;
		final static public int UPLOADING = 7;

		private int mStatus;
		private ProtocolBuffers.CurrentThreadUpdate mData;
		private CharSequence mError;

		public ClientThreadStatus() {
			mStatus = REMOVED_OR_NONE;
			mData = null;
		}


		public ClientThreadStatus(int status) {
			mStatus = status;
		}

		public ClientThreadStatus(int status, CharSequence error) {
			mStatus = status;
			mError = error;
		}


		public ClientThreadStatus(CharSequence error) {
			mError = error;
		}

		/**
		 * Protocol statuses not listed here throw. UPLOADING is only reachable through the
		 * overload that takes an explicit status.
		 */
		public static ClientThreadStatus from(ProtocolBuffers.CurrentThreadUpdate update) {
			int status;
			ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus orgStatus = update.getStatus();
			if (orgStatus.equals(ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.CONFIRM_MAKING_PHOTO)) {
				status = CONFIRM_MAKING_PHOTO;
			}
			else if (orgStatus.equals(ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.MAKING_PHOTO)) {
				status = MAKING_PHOTO;
			}
			else if (orgStatus.equals(ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.REMOVED_OR_NONE)) {
				status = REMOVED_OR_NONE;
			}
			else if (orgStatus.equals(ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.SPINNING)) {
				status = SPINNING;
			}
			else if (orgStatus.equals(ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.WAITING_FOR_PEER)) {
				status = WAITING_FOR_PEER;
			}
			else if (orgStatus.equals(ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus.WAITING_FOR_PHOTO)) {
				status = WAITING_FOR_PHOTO;
			}
			else {
				throw new RuntimeException();
			}
			ClientThreadStatus r = new ClientThreadStatus(status);
			r.merge(update);
			return r;
		}

		public static ClientThreadStatus from(ProtocolBuffers.CurrentThreadUpdate update, int status) {
			ClientThreadStatus r = new ClientThreadStatus(status);
			r.merge(update);
			return r;
		}

		public void merge(ProtocolBuffers.CurrentThreadUpdate update) {
			mData = update;
		}

		public boolean isComplete() {
			return mData != null;
		}

		public int getStatus() {
			return mStatus;
		}
		
		public CharSequence getError() {
			return mError;
		}

		public long getId() {
			return mData.getThreadId();
		}

		public ProtocolBuffers.UserData getPrevious() {
			return mData.hasPrevious() ? mData.getPrevious() : null;
		}
		
		public ProtocolBuffers.UserData getNext() {
			return mData.hasNext() ? mData.getNext() : null;
		}
		
		/**
		 * Boxed so that a missing peer can be returned as null.
		 */
		public Long getPrevId() {
			return mData.hasPrevious() ? mData.getPrevious().getId() : null;
		}
		
		public Long getNextId() {
			return mData.hasNext() ? mData.getNext().getId() : null;
		}
	}

	@Override
	public void generateContent(UserOverlay.UserItem item, PopupContent.Builder b) {
		switch (item.content) {
			case CNT_MAKING_PHOTO:
				b.addTitle(R.string.making_photo_title, item.options);
				if (item.error != null)
					b.addError(item.error);
				b.addText(R.string.making_photo_text, item.options);
				if (item.options.length >= 2)
					b.addTitle(R.string.thread_num_text, new Object[] {item.options[1]});
				b.addButton(BUTTON_OPEN_CAMERA, R.string.making_photo_caption);
				break;

			case CNT_ASKED_TO_PHOTO:
				b.addTitle(R.string.asked_to_make_photo_title, item.options);
				b.addText(R.string.asked_to_make_photo_text, item.options);
				b.addButton(BUTTON_ACCEPT_PHOTO_REQUEST, R.string.asked_to_make_photo_accept_caption);
				b.addButton(BUTTON_REFUSE_PHOTO_REQUEST, R.string.asked_to_make_photo_deny_caption);
				break;

			case CNT_UPLOADING:
				b.addTitle(R.string.uploading_title, item.options);
				b.addText(R.string.uploading_text, item.options);
				break;

			case CNT_PROFILE:
				// options[0] is the nickname from getCntOptions.
				b.addTitle((String)item.options[0]);
				break;

			case CNT_AWAITING_CONFIRMATION:
				b.addTitle(R.string.await_confirm_title, item.options);
				b.addText(R.string.await_confirm_text, item.options);
				break;

			case CNT_FINDING_PEER:
				if (item.error != null)
					b.addError(item.error);
				b.addTitle(R.string.finding_peer_text, item.options);
				break;

			case CNT_AWAITING_PHOTO:
				b.addTitle(R.string.await_photo_title, item.options);
				b.addText(R.string.await_photo_text, item.options);
				break;

			case CNT_INITIAL_WAITING:
			case CNT_WAITING:
				b.addTitle(R.string.waiting_title_initial, item.options);
				if (item.error != null)
					b.addError(item.error);
				b.addText(R.string.waiting_text, item.options);
				break;

			case CNT_SPINNING:
				// Title
				int caption = (Boolean)item.options[0] ?
						R.string.spin_now_title_continue :
						R.string.spin_now_title_asked;
				b.addTitle(caption, null);
				if (item.options[2] != null)
					b.addTitle(R.string.thread_num_text, new Object[] {item.options[2]});
				// Content
				b.addText(R.string.spin_now_text, null);
				// Button
				b.addButton(BUTTON_SUBMIT_SPIN, R.string.spin_now_caption);
				break;

		}

		// Popups built while controls are off get their buttons disabled.
		if (!mControlsEnabled)
			b.mInitWithDisabledControls = true;
	}

	private void setUserMarker(ProtocolBuffers.UserData user) {
		UserOverlay.UserItem marker = mMap.setUserStatus(user.getId(), CNT_PROFILE,
				UserOverlay.MARKER_THREAD, null, getCntOptions(user));

		// Set the user's location and picture
        ProtocolBuffers.ProfileData data = user.getData();
		if (data != null) {
		    mTempLocation.setLatitude(data.getLat());
			mTempLocation.setLongitude(data.getLong());
	          mMap.setUserLocation(user.getId(), mTempLocation);
			// Set user picture, if he has one.
			if (data.hasAvatar()) {
				try {
					InputStream in = data.getAvatar().newInput();
					// Any failure while decoding the avatar leaves the marker without an icon
					// instead of aborting the update.
					marker.icon = new BitmapDrawable(in);
					((BitmapDrawable)marker.icon).setFilterBitmap(true);
					((BitmapDrawable)marker.icon).setAntiAlias(true);
					try { in.close(); } catch (IOException e) {}
				}
				catch (Throwable t) { marker.icon = null; }
			}
		}
	}

	/**
	 * Remove the user's marker from the map. Returns whether the
	 * removed marker was selected.
	 */
	private boolean removeUserMarker(ProtocolBuffers.UserData user) {
	    return mMap.removeUser(user.getId());
	}

	private Object[] getCntOptions(ProtocolBuffers.UserData user) {
		// A single format argument: the user's nickname.
		return new Object[] { user.getData().getNickname() };
	}

	/** Compares two peer ids by value; null stands for no peer. */
	private static boolean sameId(Long a, Long b) {
		return a == null ? b == null : a.equals(b);
	}
}
