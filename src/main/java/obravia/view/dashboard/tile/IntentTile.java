/*
 * A tile that starts whatever Intent was last stored through setIntent when it is activated; with
 * no intent set, the action does nothing.
 */
package obravia.view.dashboard.tile;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

public class IntentTile extends Tile{
	private Intent mIntent;

	public IntentTile(Context context) {
		super(context);
	}
	
	public IntentTile(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	public void performAction() {
		if (getIntent() != null) mContext.startActivity(getIntent());
	}

	public Intent getIntent() {
		return mIntent;
	}

	public void setIntent(Intent intent) {
		mIntent = intent;
	}
	
}
