/*
 * Stands in for server selection with one fixed host and a null port; it never flags failures and
 * never reports errors.
 */
package com.priberel.photoworld.android.protocol;

public class DebugServerChoiceUtil implements IServerChoiceUtil {
	
	String mHost;
	Integer mPort = null;
	
	public DebugServerChoiceUtil(String host) {
		mHost = host;
	}

	@Override
	public boolean flagCurrentServerFailed() {
		return false;
	}

	@Override
	public void reset() {
	}

	@Override
	public void getCurrentServer(OnGetServerResult callback) {
		callback.onReady(mHost, mPort);
	}

}
