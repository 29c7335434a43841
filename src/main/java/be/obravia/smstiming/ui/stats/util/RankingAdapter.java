/*
 * Binds a Vector of RankingItem entries to rows of a ranking list, one row per driver. setData
 * swaps the backing data and triggers a redraw. getView inflates a row or reuses one, caching its
 * child views in a ViewHolder, and fillData then fills that row. fillData looks up the current
 * user lazily and caches it, so private details appear when the item allows it or when the row
 * belongs to that user.
 */
package be.obravia.smstiming.ui.stats.util;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.datamanagers.UserDM;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;

import java.util.Vector;

public class RankingAdapter extends BaseAdapter {
	private Context mContext;
	private Vector<RankingItem> mData;

	/**
	 * Both are filled on the first fillData call that finds them null and then kept, so a later
	 * change of current user is not picked up by this adapter.
	 */
	User mMe;
	UserDM mUserDM;

	public RankingAdapter(Context c) {
		mContext = c;
	}

	public void setData(Vector<RankingItem> data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mData != null) ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					Res.layout("stats_listitem_ranking"), parent, false);

			holder = new ViewHolder();

			holder.sepGap = convertView.findViewById(Res.id("sepGap"));
			holder.container = (LinearLayout) convertView
					.findViewById(Res.id("container"));
			holder.txtPosition = (TextView) convertView
					.findViewById(Res.id("txtPosition"));
			holder.imgProfile = (NetworkImageView) convertView
					.findViewById(Res.id("imgProfile"));
			holder.nameContainer = convertView
					.findViewById(Res.id("nameContainer"));
			holder.txtNicknameOnly = (TextView) convertView
					.findViewById(Res.id("txtNicknameOnly"));
			holder.txtName = (TextView) convertView
					.findViewById(Res.id("txtName"));
			holder.txtNickname = (TextView) convertView
					.findViewById(Res.id("txtNickname"));
			holder.txtTime = (TextView) convertView
					.findViewById(Res.id("txtTime"));

			convertView.setTag(holder);
		} else {
			// A reused row carries the ViewHolder stored by setTag on inflation, so the
			// findViewById lookups run only once per inflated row.
			holder = (ViewHolder) convertView.getTag();
		}

		fillData(holder, position);

		return convertView;
	}

	private void fillData(ViewHolder holder, int index) {

		RankingItem driver = mData.get(index);

		// show "gap" when there's jumps in positions (to keep the list looking
		// neat)
		if (index != 0) {
			int prevPos = mData.get(index - 1).getPosition();
			// For example, a previous position of 3 and a current one of 5 gives 4 < 5, so the gap
			// shows. For 3 then 4, 4 < 4 is false, so it hides. Both branches set visibility
			// because recycled rows keep their old state.
			if (prevPos + 1 < driver.getPosition())
				holder.sepGap.setVisibility(View.VISIBLE);
			else
				holder.sepGap.setVisibility(View.GONE);
		} else {
			holder.sepGap.setVisibility(View.GONE);
		}

		String position = "" + driver.getPosition();
		String name = driver.getFullname();
		String nickname = driver.getNickname();
		boolean showPrivate;

		// Striping follows the ranking position, not the list index, so rows keep their parity
		// even across a gap.
		if (driver.getPosition() % 2 == 0) {
			holder.container.setBackgroundResource(Res
					.drawable("bg_tablerow_even"));
		} else {
			holder.container.setBackgroundResource(Res
					.drawable("bg_tablerow_odd"));
		}

		if (mUserDM == null) {
			mUserDM = ApplicationController.instance().getDatabaseManager()
					.getUserDM();
		}

		// The lookup repeats on every row until a current user exists.
		if (mMe == null && mUserDM != null) {
			mMe = mUserDM.getCurrentUser();
		}

		// private info is always shown for the current user's own entry
		if (mMe == null)
			showPrivate = driver.isShowPrivateInfo();
		else
			showPrivate = (driver.isShowPrivateInfo() || (driver
					.getCustomerId() != null && driver
					.getCustomerId().equalsIgnoreCase(mMe.getId())));

		String time = ParseUtils.parseTime(driver.getBestTime());

		// The remote picture is used only for a customer id that is non-null, not the text "null",
		// non-empty, and allowed by showPrivate; otherwise the default_pic drawable is shown.
		if ((driver.getCustomerId() != null)
				&& !"null".equals(driver.getCustomerId())
				&& !"".equals(driver.getCustomerId()) && showPrivate) {
			holder.imgProfile.setImageUrl(ImageUtil.getProfilePicUrl(mContext,
					driver.getCustomerId()), Res.drawable("default_pic"));
		} else {
			holder.imgProfile.setImageResource((Res.drawable("default_pic")));
		}

		holder.txtPosition.setText(position);
		holder.txtTime.setText(time);
		// An empty full name falls back to the nickname-only view even when private info is
		// allowed.
		if ((name.length() != 0) && showPrivate) {
			holder.txtNicknameOnly.setVisibility(View.GONE);
			holder.nameContainer.setVisibility(View.VISIBLE);
			holder.txtName.setText(name);
			holder.txtNickname
					.setText(Html.fromHtml("&#8220;" + nickname + "&#8221;"));
		} else {
			holder.txtNicknameOnly.setVisibility(View.VISIBLE);
			holder.nameContainer.setVisibility(View.GONE);
			holder.txtNicknameOnly.setText(Html.fromHtml("&#8220;" + nickname
					+ "&#8221;"));
		}
	}

	/**
	 * Holds one row's child views, looked up once when the row is inflated.
	 */
	private class ViewHolder {
		LinearLayout container;
		NetworkImageView imgProfile;
		View sepGap;
		TextView txtName;
		TextView txtNickname;
		TextView txtNicknameOnly;
		TextView txtPosition;
		TextView txtTime;
		View nameContainer;
	}
}
