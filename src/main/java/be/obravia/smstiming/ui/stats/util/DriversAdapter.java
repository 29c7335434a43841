/*
 * Fills a list of race drivers from a cursor, one row per driver. newView inflates a row and
 * caches its child views in a ViewHolder stored as the view's tag, and bindView reads that tag
 * back when a row is reused. fillData turns the current cursor row into a Driver, picks the time
 * column from the sorting mode given at construction, and, when the driver has a user id, looks up
 * the local User to show a full name, that user's nickname and a profile picture. Rows alternate
 * between two backgrounds based on the cursor position.
 */
package be.obravia.smstiming.ui.stats.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.datamanagers.UserDM;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;

public class DriversAdapter extends CursorAdapter {

	private Context mContext;
	private DriverDM mDriverDM;
	private UserDM mUserDM;
	private SortingMode mSortingMode;

	public DriversAdapter(Context context, Cursor c, SortingMode sortingMode) {
		// The third argument turns on CursorAdapter's auto-requery, so the list reloads when the
		// cursor's data changes.
		super(context, c, true);
		this.mContext = context;
		this.mDriverDM = ApplicationController.instance().getDatabaseManager().getDriverDM();
		this.mUserDM = ApplicationController.instance().getDatabaseManager().getUserDM();
		this.mSortingMode = sortingMode;
	}

	@Override
	public void bindView(View convertView, Context context, Cursor c) {

		// The tag is set in newView, so every view this adapter creates carries a ViewHolder.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		fillData(holder, c);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Res.layout("stats_listitem_driver"), parent, false);
		ViewHolder holder = new ViewHolder();

		holder.container = (LinearLayout) v.findViewById(Res.id("container"));
		holder.nameContainer = v.findViewById(Res.id("nameContainer"));
		holder.txtPosition = (TextView) v.findViewById(Res.id("txtPosition"));
		holder.imgProfile = (NetworkImageView) v.findViewById(Res.id("imgProfile"));
		holder.txtName = (TextView) v.findViewById(Res.id("txtName"));
		holder.txtNickname = (TextView) v.findViewById(Res.id("txtNickname"));
		holder.txtNicknameOnly = (TextView) v.findViewById(Res.id("txtNicknameOnly"));
		holder.txtTime = (TextView) v.findViewById(Res.id("txtTime"));

		v.setTag(holder);
		fillData(holder, c);

		return v;
	}

	private void fillData(ViewHolder holder, Cursor cursor) {

		Driver driver = mDriverDM.getObjectFromCursor(cursor);
		String position = "" + driver.getPosition();
		String name = "";
		String nick = driver.getNickName();
		String time = "";

		// Even cursor positions (0, 2, 4…) get the even background; for example, position 3 gives
		// 3 % 2 = 1 and uses the odd one.
		if (cursor.getPosition() % 2 == 0) {
			holder.container.setBackgroundResource(Res.drawable("bg_tablerow_even"));
		} else {
			holder.container.setBackgroundResource(Res.drawable("bg_tablerow_odd"));
		}

		// BestTime and Average are formatted by ParseUtils, while Laps shows the gap string as
		// stored; any other mode leaves time empty.
		switch (mSortingMode) {
		case BestTime:
			time = ParseUtils.parseTime(driver.getLow());
			break;
		case Laps:
			time = driver.getGap();
			break;
		case Average:
			time = ParseUtils.parseTime(driver.getAverage());
			break;
		}

		// A literal "null" text, from the parser or the stored gap, is shown as an empty cell.
		if ("null".equals(time))
			time = "";

		// A user id stored as the text "null" is treated the same as a missing id.
		if (driver.getUserId() == null || "null".equals(driver.getUserId())) {
			holder.imgProfile.setImageResource(Res.drawable("default_pic"));
		} else {

			// If the user is not in the local database, name stays empty and the driver's own
			// nickname is kept, but the picture is still loaded by user id, with default_pic as
			// the fallback.
			User user = mUserDM.getById(driver.getUserId());
			if (user != null) {
				name = user.getFirstname() + " " + user.getLastname();
				nick = user.getNickname();
			}

			holder.imgProfile.setImageUrl(ImageUtil.getProfilePicUrl(mContext, driver.getUserId()),
					Res.drawable("default_pic"));
		}

		holder.txtPosition.setText(position);

		// A non-empty name shows the name block with the nickname under it; otherwise only the
		// nickname line is shown.
		if (name.length() != 0) {
			holder.txtNicknameOnly.setVisibility(View.GONE);
			holder.nameContainer.setVisibility(View.VISIBLE);
			holder.txtName.setText(name);
			// The entities are curly double quotes, so a nickname Ace appears as “Ace”.
			holder.txtNickname.setText(Html.fromHtml("&#8220;" + nick + "&#8221;"));
		} else {
			holder.txtNicknameOnly.setVisibility(View.VISIBLE);
			holder.nameContainer.setVisibility(View.GONE);
			holder.txtNicknameOnly.setText(Html.fromHtml("&#8220;" + nick + "&#8221;"));
		}

		holder.txtTime.setText(time);
	}

	/**
	 * Holds the row's views so each bind avoids repeating the findViewById lookups.
	 */
	private class ViewHolder {

		LinearLayout container;
		View nameContainer;
		TextView txtPosition;
		NetworkImageView imgProfile;
		TextView txtName;
		TextView txtNickname;
		TextView txtNicknameOnly;
		TextView txtTime;
	}
}
