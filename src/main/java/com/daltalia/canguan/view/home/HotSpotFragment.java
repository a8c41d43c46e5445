/*
 * Shows a pull-to-refresh list of hot-spot entries. The fragment keeps no copy of the list: the
 * adapter reads it from the shared data cache under "HotSpotDataList" on each call. A pull-down
 * asks OthersServices for entries from offset "0", and a pull-up asks for more starting at the
 * cached list's size. The reply comes back later as a "GetHotSpotSuccess" property-change event,
 * which redraws the list from the cache and stops both spinners. The listener is added in
 * registerListener and removed in onDestroyView, and tapping a row opens a detail fragment for the
 * model tagged on that row.
 */
package com.daltalia.canguan.view.home;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.HotSpotModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.OthersServices;
import com.daltalia.util.T;
import com.daltalia.view.NewsDetailFragment;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class HotSpotFragment extends BaseResFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener, Refreshable {
	private HotSpotAdapter mAdapter;
	private ListView mListView;
	/**
	 * True means the next load() starts an automatic refresh; load() clears it, so later
	 * refreshList() calls do nothing until setRefresh(true) is called.
	 */
	private boolean mRefresh = true;
	private TextView txtTitle;
	private SwipeRefreshLayoutEx mSwipeLayout;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_hotspot;
	}

	@Override
	protected void init() {
		super.init();
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText("实时热点");
		mListView = (ListView) mRootView.findViewById(R.id.listView);
		// The adapter holds no data of its own, so notifyDataSetChanged alone is enough to show
		// new cache contents.
		mListView.setAdapter(mAdapter = new HotSpotAdapter());
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(2);
		mListView.setEnabled(true);

		mSwipeLayout = (SwipeRefreshLayoutEx) mRootView.findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(R.color.red_light, R.color.green_light, R.color.blue_bright, R.color.orange_light);
		mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		refreshList();
	}

	public HotSpotAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected void registerListener() {
		App.getInstance().getOthersService().addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getOthersService().removePropertyChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void setRefresh(boolean val) {
		mRefresh = val;

	}

	@Override
	public boolean isRefresh() {
		return mRefresh;
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoad() {
		// The next page starts at the cached count, so with 20 cached entries the request is sent
		// with start "20"; a missing or empty cache sends no request.
		List<HotSpotModel> lastMember = (List<HotSpotModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("HotSpotDataList");
		if (lastMember != null && lastMember.size() > 0) {
			String lastStartId = lastMember.size() + "";
			App.getInstance().getService("Other_Service", OthersServices.class).asyncGetHotSpot("1", lastStartId);
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Start offset "0" asks for the list from its beginning.
		App.getInstance().getService("Other_Service", OthersServices.class).asyncGetHotSpot("1", "0");
	}

	/**
	 * 刷新集合
	 */
	public void refreshList() {
		load();
	}

	protected void load() {
		if (isRefresh()) {
			// Posting puts the spinner and the request in the view's message queue, so they run
			// after init() returns rather than inside it.
			getSwipeRefreshLayout().post(new Runnable() {
				@Override
				public void run() {
					getSwipeRefreshLayout().setRefreshing(true);
					onRefresh();
				}
			});
			// This is cleared right away, before the posted runnable runs, so a second load() call
			// in the meantime cannot post again.
			setRefresh(false);
		}
	}

	protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
		return mSwipeLayout;
	}

	@Override
	protected void closeLoading() {
		// mSwipeLayout is only assigned in init(), so this guard covers calls made before then.
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	/**
	 * item点击事件.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row view with no HotSpotModel under tag_data is ignored.
		if (view.getTag(R.id.tag_data) != null && view.getTag(R.id.tag_data) instanceof HotSpotModel) {
			HotSpotModel model = (HotSpotModel) view.getTag(R.id.tag_data);
			jumpTo(NewsDetailFragment.create(model.mHotSpotId));
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// The event name is matched case-insensitively.
		if ("GetHotSpotSuccess".equalsIgnoreCase(event.getPropertyName())) {
			List<HotSpotModel> models = (List<HotSpotModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("HotSpotDataList");
			// When the cache is missing or empty, a toast is shown and the adapter is not
			// notified, so the rows shown before stay on screen.
			if (models != null && models.size() > 0) {
				mAdapter.notifyDataSetChanged();
				closeLoading();
			} else {
				T.showShort(getActivity(), "暂无实时热点");
				closeLoading();
			}
		}
	}

	public class HotSpotAdapter extends BaseAdapter {
		/**
		 * The cache is read again on every call, so the count and the items always reflect its
		 * current contents.
		 */
		private List<HotSpotModel> getItems() {
			return (List<HotSpotModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("HotSpotDataList");

		}

		@Override
		public int getCount() {
			return getItems() != null ? getItems().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getItems() != null ? getItems().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_hotspot_item, null);
				item = new Item();
				item.HotSpotTitleTextView = (TextView) convertView.findViewById(R.id.txtHotSpotTitle);
				item.HotSpotTimeTextView = (TextView) convertView.findViewById(R.id.txtHotSpotTime);

				// The holder goes in the untagged slot, and the model goes under tag_data below,
				// so the two do not overwrite each other.
				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}

			HotSpotModel model = (HotSpotModel) getItem(position);

			item.HotSpotTitleTextView.setText(model.mHotSpotNameString);
			// show only the date part when the time string has one
			int spaceIndex = model.mHotSpotTimeString.indexOf(" ");
			// A value with no space is shown whole; for "A B" only "A" is shown.
			item.HotSpotTimeTextView.setText(spaceIndex >= 0 ? model.mHotSpotTimeString.substring(0, spaceIndex) : model.mHotSpotTimeString);
			// onItemClick reads the model back from this tag.
			convertView.setTag(R.id.tag_data, model);
			return convertView;
		}

		/**
		 * Holds the row's two TextViews so that recycled views skip findViewById.
		 */
		class Item {
			TextView HotSpotTitleTextView;
			TextView HotSpotTimeTextView;
		}
	}
}
