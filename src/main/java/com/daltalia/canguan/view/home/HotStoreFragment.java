/*
 * Shows a pull-to-refresh list of hot stores, using the same pattern as the hot-spot list. Store
 * data lives in the shared cache under "HotStoreDataList", and the adapter reads it on each call.
 * A pull-down asks RestaurantService for stores from offset "0", and a pull-up asks from the
 * cached count. Both requests send App.longitude and App.latitude as strings. A
 * "GetHotStoreSuccess" event redraws the list and stops both spinners. Tapping a row opens
 * StoreGoodFragment for the store's delivery mode, id and name. Each row binds an image, name,
 * address, star rating, delivery badge and a formatted distance.
 */
package com.daltalia.canguan.view.home;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.StoreModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.RestaurantService;
import com.daltalia.util.StringUtils;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class HotStoreFragment extends BaseResFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener, Refreshable {
	private HotStoreAdapter mAdapter;
	private ListView mListView;
	/**
	 * True means the next load() starts an automatic refresh; load() clears it, so later
	 * refreshList() calls do nothing until setRefresh(true) is called.
	 */
	private boolean mRefresh = true;
	private SwipeRefreshLayoutEx mSwipeLayout;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_hotstore;
	}

	@Override
	protected void init() {
		super.init();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter = new HotStoreAdapter());
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(2);

		mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(R.color.red_light, R.color.green_light, R.color.blue_bright, R.color.orange_light);
		mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		refreshList();
	}

	@Override
	protected void registerListener() {
		App.getInstance().getRestaurantService().addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getRestaurantService().removePropertyChangeListener(this);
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

	protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
		return mSwipeLayout;
	}

	protected ListView getListView() {
		return mListView;
	}

	/**
	 * 重置集合
	 */
	public void refreshList() {
		load();
	}

	protected void load() {
		if (isRefresh()) {
			// Posting defers the spinner and the first request to the view's message queue, so
			// they run after init() returns.
			getSwipeRefreshLayout().post(new Runnable() {
				@Override
				public void run() {
					getSwipeRefreshLayout().setRefreshing(true);
					onRefresh();
				}
			});
			// This is cleared before the posted runnable runs, so repeated load() calls cannot
			// queue a second refresh.
			setRefresh(false);
		}
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoad() {
		// The offset is the cached count; for example, 15 cached stores send start "15". With no
		// cached stores, no request is made.
		List<StoreModel> lastMember = (List<StoreModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("HotStoreDataList");
		if (lastMember != null && lastMember.size() > 0) {
			String lastStartId = lastMember.size() + "";
			// The coordinates are read from App on each call, so a load-more uses whatever values
			// they hold at that moment.
			App.getInstance().getService("Restaurant_Service", RestaurantService.class).asyncGetHotStore(App.longitude + "", App.latitude + "", lastStartId);
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Start offset "0" asks for the store list from its beginning.
		App.getInstance().getService("Restaurant_Service", RestaurantService.class).asyncGetHotStore(App.longitude + "", App.latitude + "", "0");

	}

	/**
	 * item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The model is the one getView stored under tag_data. mDelivers is passed as a string, so
		// 2 becomes "2".
		StoreModel clickModel = (StoreModel) view.getTag(R.id.tag_data);
		jumpTo(StoreGoodFragment.create(clickModel.mDelivers + "", clickModel.mStoreId, clickModel.mStoreName));
	}

	@Override
	protected void closeLoading() {
		// mSwipeLayout is only assigned in init(), so this guard covers calls made before then.
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// The adapter is notified on every success event, whatever the cache now holds.
		if ("GetHotStoreSuccess".equalsIgnoreCase(event.getPropertyName())) {
			mAdapter.notifyDataSetChanged();
			closeLoading();
		}
	}

	public class HotStoreAdapter extends BaseAdapter {

		/**
		 * The cache is read again on every call, so the adapter always reflects its current
		 * contents.
		 */
		private List<StoreModel> getItems() {
			return (List<StoreModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("HotStoreDataList");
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
				// A new row is inflated only when there is no view to recycle; its child views are
				// cached in an Item set as the untagged view tag.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_evaluation_head, null);
				item = new Item();
				item.ImgStoreCircleAvtor = (ImageView) convertView.findViewById(R.id.img_evaluation);
				item.TxtCircleName = (TextView) convertView.findViewById(R.id.txt_evaluation_name);
				item.TxtAddress = (TextView) convertView.findViewById(R.id.txt_evaluation_adress);
				item.txtDestion = (TextView) convertView.findViewById(R.id.txt_location);
				item.ratingBar = (RatingBar) convertView.findViewById(R.id.rb_star);
				item.deliversTextView = (TextView) convertView.findViewById(R.id.txt_evaluation_type);

				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}
			StoreModel model = (StoreModel) getItem(position);
			// getItem returns null when the cache is missing, and the row is then returned without
			// being bound.
			if (model != null) {
				App.getInstance().getImageLoaderService().load(item.ImgStoreCircleAvtor, model.mStoreUrl);
				item.TxtCircleName.setText(model.mStoreName);
				item.TxtAddress.setText(model.mStoreAddress);
				int i = Integer.valueOf(model.mStoreLevel);
				// Negative levels show as zero stars, so -1 gives 0 and 3 gives 3.
				item.ratingBar.setRating((i > 0) ? i : 0);
				// Value 2 shows a green door-delivery badge and 1 an orange self-pickup badge. Any
				// other value leaves the badge's text and background as the layout or the recycled
				// view had them.
				if (2 == model.mDelivers) {
					item.deliversTextView.setText("送货上门");
					item.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_green);
				} else if (1 == model.mDelivers) {
					item.deliversTextView.setText("上门自提");
					item.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_orange);
				}
				item.txtDestion.setText(StringUtils.formatDistance(model.mDistance));
				// onItemClick reads the model back from this tag.
				convertView.setTag(R.id.tag_data, model);
			}
			return convertView;
		}

		/**
		 * Caches a row's child views so that recycled rows skip findViewById.
		 */
		public class Item {
			ImageView ImgStoreCircleAvtor;
			TextView TxtCircleName;
			TextView TxtAddress;
			TextView txtDestion;
			RatingBar ratingBar;
			StoreModel model;
			TextView deliversTextView;
		}
	}
}
