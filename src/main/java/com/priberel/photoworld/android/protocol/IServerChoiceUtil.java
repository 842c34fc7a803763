/*
 * Callback-based contract for picking a server, marking the current one as failed and starting
 * over.
 */
package com.priberel.photoworld.android.protocol;

public interface IServerChoiceUtil {
	boolean flagCurrentServerFailed();
	void reset();
	void getCurrentServer(OnGetServerResult callback);
	
	public interface OnGetServerResult {
		void onReady(String host, Integer port);
		void onError(boolean retry);
	}
}
