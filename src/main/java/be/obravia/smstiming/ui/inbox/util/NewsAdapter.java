/*
 * Shows a paged list of news messages with an optional trailing row that displays a progress bar.
 * add appends each page and refreshes the list. While loading is enabled, getCount reserves one
 * extra slot, and getItem and getView treat the position equal to the news count as that loading
 * row. The loading row is switched off when a null or empty page arrives after some news, or
 * through the setter. isLoading reports the flag.
 */
package be.obravia.smstiming.ui.inbox.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import obravia.util.Res;

import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.util.DateUtil;

import java.util.List;
import java.util.Vector;

public class NewsAdapter extends BaseAdapter {

	private Context mContext;
	private Vector<Message> mNews;
	/**
	 * Starts true, so an adapter with no news yet has a count of 1 and shows only the progress
	 * row.
	 */
	private boolean mLoadingstateEnabled = true;

	public void setmLoadingstateEnabled(boolean mLoadingstateEnabled) {
		this.mLoadingstateEnabled = mLoadingstateEnabled;
	}

	public NewsAdapter(Context context) {
		mContext = context;
		mNews = new Vector<Message>();		
	}

	/**
	 * Leaves the loading flag unchanged.
	 */
	public void clear() {
		mNews.clear();
		notifyDataSetChanged();
	}

	public void add(List<Message> news) {
		// an empty page after earlier news ends the loading state
		if (news == null || news.size() == 0) {
			// An empty first page keeps loading enabled, so the list still shows only the progress
			// row.
			if (mNews != null && mNews.size() != 0) {
				mLoadingstateEnabled = false;
			}
		} else {
			mNews.addAll(news);
		}
		
		notifyDataSetChanged();
	}

	public boolean isLoading() {
		return mLoadingstateEnabled;
	}

	@Override
	public int getCount() {
		int size = mNews.size();
		// For example, 10 news items with loading enabled give 11 rows, and position 10 is the
		// loading row.
		return size + (mLoadingstateEnabled ? 1 : 0);
	}

	@Override
	public Object getItem(int index) {
		// The loading row has no backing message, so it yields null.
		return index == mNews.size() ? null : mNews.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(Res.layout("inbox_listitem_news"), parent, false);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) convertView
					.findViewById(Res.id("listitem_text"));
			viewHolder.created = (TextView) convertView
					.findViewById(Res.id("txtCreated"));
			viewHolder.arrow = (ImageView) convertView
					.findViewById(Res.id("imgArrow"));
			viewHolder.progressbar = (ProgressBar) convertView
					.findViewById(Res.id("progressbar"));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Recycled views may come from either kind of row, so both branches set the visibility of
		// all four views.
		if (position != mNews.size()) {
			viewHolder.text.setText(mNews.get(position).getTitle());
			viewHolder.created.setText(DateUtil.getFormattedDate(mNews.get(position).getCreated()));
			viewHolder.text.setVisibility(TextView.VISIBLE);
			viewHolder.created.setVisibility(TextView.VISIBLE);
			viewHolder.arrow.setVisibility(ImageView.VISIBLE);
			viewHolder.progressbar.setVisibility(ProgressBar.GONE);
		} else {
			viewHolder.text.setVisibility(TextView.GONE);
			viewHolder.created.setVisibility(TextView.GONE);
			viewHolder.arrow.setVisibility(ImageView.GONE);
			viewHolder.progressbar.setVisibility(ProgressBar.VISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView text;
		TextView created;
		ImageView arrow;
		ProgressBar progressbar;
	}
}
