package com.priberel.photoworld.android.app;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.priberel.photoworld.android.protocol.ProtobufMessageParcel;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.service.ServiceDataManager;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Shows a server-supplied page in a WebView. The page is kept in the instance state so it isn't
 * requested again after recreation.
 */
public class CentralActivity extends SecondaryServiceConnectionActivity {
	
	WebView mWebView;
	ProtocolBuffers.CentralPage mPage;
	boolean mNeedToClearLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content is added, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		mWebView = new WebView(this);
		mWebView.getSettings().setBuiltInZoomControls(false);
		addContentView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// De-serialize saved page data.
		if (savedInstanceState != null) {
			try {
				byte[] mPageData = ((ProtobufMessageParcel)savedInstanceState.getParcelable("page")).encoded;
				if (mPageData != null) {
					mPage = ProtocolBuffers.CentralPage.parseFrom(mPageData);
				}
			} catch (InvalidProtocolBufferException e) {
				// A corrupt saved page is rethrown unchecked rather than fetched again.
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the current page so it can be shown again without re-requesting it.
		outState.putParcelable("page", new ProtobufMessageParcel(mPage));
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		
		// A restored page is only redisplayed; a request goes out only when there is no page yet.
		if (mPage == null) {
			setProgressBarIndeterminateVisibility(true);
			tryToGetPage();
		} else {
			showPage();
		}
	}
	
	private void showPage() {
		setProgressBarIndeterminateVisibility(false);
		mWebView.stopLoading();

		// Set before loading so that onPageFinished for this load clears the history.
		mNeedToClearLoading = true;
		// A base URL lets relative links in the content resolve; without one, plain loadData is
		// used.
		if (mPage.hasBaseUrl()) {
			mWebView.loadDataWithBaseURL(
					mPage.getBaseUrl(), 
					mPage.getContent(), 
					mPage.getMimetype(), 
					mPage.getEncoding(),
					null);
		} else {
			mWebView.loadData(
					mPage.getContent(),
					mPage.getMimetype(),
					mPage.getEncoding());
		}
	}
	
	/**
	 * Request a new page from the server.
	 */
	private void tryToGetPage() {
		try {
			// The reply comes back through onDataResult with the same type.
			getService().getData(ServiceDataManager.DATA_CENTRALPAGE, 0L, 0L, 0L);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onDataResult(int dataType, Bundle extras) {
		if (dataType == ServiceDataManager.DATA_CENTRALPAGE) {
			// ...parse the page from the serialized data in the bundle...
			final ProtocolBuffers.CentralPage page = getPageFromBundle(extras);
			// ... and show it.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					mPage = page;
					showPage();
				}
			});
			return true;
		} else {
			return super.onDataResult(dataType, extras);
		}
	}
	
	/**
	 * Parse the central page from the given bundle, which was
	 * previously saved in a parcel.
	 * @return A reconstructed central page proto.
	 */
	private ProtocolBuffers.CentralPage getPageFromBundle(Bundle bundle) {
		// Without the app class loader, the Bundle cannot unparcel ProtobufMessageParcel.
		bundle.setClassLoader(ProtobufMessageParcel.class.getClassLoader());
		// The reply is stored under "default", unlike the saved state's "page" key.
		ProtobufMessageParcel p = (ProtobufMessageParcel)bundle.getParcelable("default");
		try {
			return ProtocolBuffers.CentralPage.parseFrom(p.encoded);
		} catch (InvalidProtocolBufferException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first. After a fresh page the history is cleared,
		// so Back leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			// Traverse history if possible...
			mWebView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	// Handles URL navigation: every URL is loaded in the web view itself.
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Just try to open it (no special handling).
			view.loadUrl(url);
			// We've handled it.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Once a freshly set central page has loaded, clear the history
			// so the user cannot navigate back beyond it.
			if (CentralActivity.this.mNeedToClearLoading) {
				CentralActivity.this.mWebView.clearHistory();
				CentralActivity.this.mNeedToClearLoading = false;
			}
			// The spinner is turned off at every finished page and on at every start.
			CentralActivity.this.setProgressBarIndeterminateVisibility(false);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			CentralActivity.this.setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
	}
}
