/*
 * Opens the tile's URL in whatever activity handles ACTION_VIEW. setUrl must be called before the
 * tile is tapped, because getIntent parses mUrl on every call.
 */
package obravia.view.dashboard.tile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

public class BrowserTile extends IntentTile {
	private String mUrl;

	public BrowserTile(Context context) {
		super(context);
	}
	
	public BrowserTile(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public void performAction() {
		if (getIntent() != null) mContext.startActivity(getIntent());
	}
	
	@Override
	public Intent getIntent() {
		// A fresh intent is built on each call, so a later setUrl takes effect at once.
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(mUrl));
		return webIntent;
	}
}
