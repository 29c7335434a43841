package be.obravia.smstiming.ui.inbox.util;

import android.os.AsyncTask;
import android.widget.AbsListView;

import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.web.api.ApiException;

import java.util.List;
import java.util.Vector;

/**
 * Feeds the news adapter page by page as the list scrolls near its end, keeping NewsCache in step
 * with what the adapter shows.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int visibleThreshold = 8;
	private int previousTotal = 0;
	private boolean loading = true;
	private boolean lastPage = false;
	private NewsAdapter mAdapter;
	private static final int PAGESIZE = 8;

	public EndlessScrollListener(NewsAdapter adapter) {
		mAdapter = adapter;

		if (NewsCache.newscache.size() > 0) {
			mAdapter.add(NewsCache.newscache);
			mAdapter.setmLoadingstateEnabled(false);
		} else {
			mAdapter.setmLoadingstateEnabled(true);
		}

		// Loads page 0 only when the adapter holds nothing but the loading row, which counts as
		// one item while the loading state is on.
		if (mAdapter.getCount() == (mAdapter.isLoading() ? 1 : 0)) {
			new LoadNewsTask() {
				@Override
				protected void onPostExecute(
						AsyncTaskResult<List<Message>> result) {
					mAdapter.setmLoadingstateEnabled(false);
					if (NewsCache.newscache == null) {
						NewsCache.newscache = new Vector<Message>();
					}
					if (result != null) {
						List<Message> resultMessages = result.getResult();
						if (resultMessages != null) {
							NewsCache.newscache.addAll(resultMessages);
							mAdapter.add(resultMessages);
						}
					}

				}
			}.execute(0);
		}
	}

	public void clear() {
		previousTotal = 0;
		loading = false;
		lastPage = false;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int loadedItems = firstVisibleItem + visibleItemCount;
		if (loading && !lastPage) {
			// The minus one leaves out the loading row, so a load counts as finished once the real
			// item count grows past the last one seen.
			if ((totalItemCount - 1) > previousTotal) {
				loading = false;
				previousTotal = totalItemCount - 1;
			}
		}

		// A new page is fetched only while the last row is visible and no load is pending.
		if (!loading && (loadedItems == totalItemCount) && !lastPage
				&& ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
			loading = true;
			// The page index comes from the real item count, e.g. 17 rows, 16 of them items, gives
			// 16 / 8 = 2.
			double offset = ((double) totalItemCount - 1.0) / PAGESIZE;
			new LoadNewsTask() {
				@Override
				protected void onPostExecute(
						AsyncTaskResult<List<Message>> result) {
					if (result != null) {
						List<Message> resultMessages = result.getResult();
						if (resultMessages != null) {
							NewsCache.newscache.addAll(resultMessages);
							mAdapter.add(resultMessages);
							// A page shorter than PAGESIZE ends paging and removes the loading
							// row.
							if (resultMessages.size() != PAGESIZE) {
								lastPage = true;
								mAdapter.setmLoadingstateEnabled(false);
							}
						} else {
							// A null message list clears the flag so the next scroll tries the
							// same page again.
							loading = false;
						}
					}
				}
			}.execute((int) Math.ceil(offset));
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	class LoadNewsTask extends
			AsyncTask<Integer, Void, AsyncTaskResult<List<Message>>> {
		@Override
		protected AsyncTaskResult<List<Message>> doInBackground(
				Integer... params) {
			AsyncTaskResult<List<Message>> result;
			try {
				result = new AsyncTaskResult<List<Message>>(ApplicationController
						.instance().getApiService().getNews("" + params[0], PAGESIZE));
			} catch (ApiException e) {
				result = new AsyncTaskResult<List<Message>>(e);
			}

			return result;
		}

	}
}
