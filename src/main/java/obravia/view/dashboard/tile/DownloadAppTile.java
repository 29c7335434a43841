/*
 * A dashboard tile that opens an installed app or, when the package is absent, opens that
 * package's market details page. setPackageName checks whether the package is installed and must
 * run before constructView. The installed flag decides whether the icon is dimmed and whether a
 * badge is added.
 */
package obravia.view.dashboard.tile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

public class DownloadAppTile extends Tile {
	private String mPackageName = "";
	private boolean mInstalled = false;
	private ImageView mImageView;
	private TextView mTextView;
	private TextView mBadgeView;
	private boolean mViewConstructed = false;

	public DownloadAppTile(Context context) {
		super(context);
	}
	
	public DownloadAppTile(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	public void constructView() {
		if (!mViewConstructed) {
			removeAllViews();
			mImageView = createImageView();
			mTextView = createTextView();
			addView(mImageView);
			addView(mTextView);
			mViewConstructed = true;
			// The badge appears only for apps not yet installed, so an installed app never gets
			// one even when a badge is configured.
			if (!mInstalled && isHasBadge()) {
				mBadgeView = createBadgeView();
				addView(mBadgeView);
			}
		}
	}
	
	
	public void setPackageName(String packageName) {
		mPackageName = packageName;
		try {
			// Only the exception matters here; finding the package is what marks it as installed.
			getContext().getPackageManager().getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
			mInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			mInstalled = false;
		}
	}

	@Override
	public void performAction() {
		Intent appIntent;
		if (mInstalled) {
			appIntent = getContext().getPackageManager().getLaunchIntentForPackage(mPackageName);
		} else {
			appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+mPackageName));
			appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY+Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		} 
		
		try {
			// Any exception from starting the activity is discarded, such as when nothing handles
			// the intent.
			getContext().startActivity(appIntent);
		} catch (Exception e) {}
	}
	
	@Override
	protected ImageView createImageView() {
		ImageView iv = super.createImageView();
		if (!mInstalled) {
			// Alpha runs from 0 to 255, so 63 draws the icon at roughly a quarter of full opacity.
			iv.setAlpha(63);
		}
		
		return iv;
	}
}
