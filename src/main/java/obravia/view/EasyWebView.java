/*
 * Extends WebView with JavaScript turned on and overlay scrollbars. It reports loading progress
 * and back/forward availability to one optional listener. All three constructors run the same
 * setup, which installs a chrome client for progress and titles and a web view client for finished
 * pages.
 */
package obravia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EasyWebView extends WebView {
	
	// ---------------------------------------------------------------------------------------------
	
	public EasyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct();
	}
	
	// ---------------------------------------------------------------------------------------------

	public EasyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public EasyWebView(Context context) {
		super(context);
		construct();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private void construct() {
		// Setup runs after the superclass constructor, so every constructor path gets the same
		// settings and clients.
		getSettings().setJavaScriptEnabled(true);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Every progress update below 100 calls onLoadingStarted again, so a listener may
				// get it many times during one load; only 100 calls onLoadingEnded.
				if (mListener != null) { 
					if (newProgress == 100) {
						mListener.onLoadingEnded();
					} else {
						mListener.onLoadingStarted();
					}
				}
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (mListener != null) { 
					// Back/forward availability is pushed here and again when a page finishes, so
					// buttons are refreshed as soon as a title arrives.
					if (canGoBack()) {
						mListener.onUpdatePrevButton(true);
					} else {
						mListener.onUpdatePrevButton(false);
					}
					if (canGoForward()) {
						mListener.onUpdateNextButton(true);
					} else {
						mListener.onUpdateNextButton(false);
					}
				}
			}
		});

		

		// The same back/forward refresh as on title receipt, covering pages whose load completes.
		setWebViewClient(new WebViewClient () {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mListener != null) { 
					if (canGoBack()) {
						mListener.onUpdatePrevButton(true);
					} else {
						mListener.onUpdatePrevButton(false);
					}
					if (canGoForward()) {
						mListener.onUpdateNextButton(true);
					} else {
						mListener.onUpdateNextButton(false);
					}
				}
			}
		});
	}
	
	// ---------------------------------------------------------------------------------------------
	
	private EasyWebViewListener mListener;
	
	public interface EasyWebViewListener {
		public void onLoadingStarted();
		public void onLoadingEnded();
		public void onUpdatePrevButton(boolean value);
		public void onUpdateNextButton(boolean value);
	}
	
	// ---------------------------------------------------------------------------------------------

	public void setListener(EasyWebViewListener listener) {
		// May be null; every callback checks for null, so clearing the listener simply stops
		// notifications.
		mListener = listener;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public void showZoomControls(boolean value) {
		// Toggles the WebView's built-in zoom controls through its settings.
		getSettings().setBuiltInZoomControls(value);
	}
}
