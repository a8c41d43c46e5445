/*
 * Searches stores or products near the saved longitude and latitude and lists the results in a
 * swipe-to-refresh list that can also load more. Every edit of the search box, each
 * pull-to-refresh and each load-more calls StoreService.asyncSearch. When StoreService fires
 * "Pro_Search_Store" or "Pro_Search_Product", the results are read back from DataCacheService
 * under "SearchStoreList" or "SearchProductList". The fragment listens to StoreService from
 * registerListener until onDestroyView, swapping between a store adapter and a product adapter to
 * match whichever result arrived. Tapping a row opens that store's goods page.
 */
package com.daltalia.canguan.view.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.model.ProductModel;
import com.daltalia.model.StoreModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.StoreService;
import com.daltalia.util.StringUtils;
import com.daltalia.util.TxtUtil;
import com.daltalia.view.custom.SimpleTextWatcher;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.List;

public class SearchFragment extends BaseResFragment implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener {
	private SwipeRefreshLayoutEx mSwipeLayout;
	private ListView mListView;
	private BaseAdapter mAdapter;

	private EditText mEditKey;
	private TextView mCategory;
	private SimpleTextWatcher mSearchWatcher;

	/**
	 * 0 means a store search and 1 a product search; the value is passed to asyncSearch and
	 * selects which cached list onLoad reads.
	 */
	private int mType = 0;
	private String mKey = "";

	/**
	 * The arguments go into a Bundle so they survive fragment recreation; init reads them back
	 * with defaults 0 and "".
	 */
	public static SearchFragment create(int type, String key) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("key", key);

		SearchFragment fragment = new SearchFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_search;
	}

	@Override
	protected void init() {
		super.init();
		mType = getArguments().getInt("type", 0);
		mKey = getArguments().getString("key", "");

		mCategory = (TextView) findViewById(R.id.txtCategory);
		mEditKey = (EditText) findViewById(R.id.editSearch);

		// Any type other than 0 is labelled as product.
		mCategory.setText(mType == 0 ? R.string.store : R.string.product);

		mListView = (ListView) mRootView.findViewById(R.id.listView);
		// The product adapter is installed first whatever mType is; propertyChange replaces it
		// with a store adapter when store results arrive.
		mListView.setAdapter(mAdapter = new SearchProductAdapter());
		mListView.setOnItemClickListener(this);

		storeCollectLayout2 = findViewById(R.id.storeCollectLayout2);
		txtTips = (TextView) findViewById(R.id.txtTips);

		mSwipeLayout = (SwipeRefreshLayoutEx) mRootView.findViewById(R.id.swipe_refresh);
		// 设置进度条的颜色主题，最多能设置四种
		mSwipeLayout.setColorSchemeResources(R.color.red_light, R.color.green_light, R.color.blue_bright,
				R.color.orange_light);
		// 设置ListView的脚布局
		mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
		// 设置刷新监听
		mSwipeLayout.setOnRefreshListener(this);
		// 设置加载更多监听
		mSwipeLayout.setOnLoadListener(this);
	}

	@Override
	protected void registerListener() {
		// The watcher is attached before setText so that placing the initial key in the box fires
		// onTextChanged and starts the first search.
		mEditKey.addTextChangedListener(mSearchWatcher = getSearchWatcher());
		mEditKey.setText(mKey);
		App.getInstance().getService("Store_Service", StoreService.class).addPropertyChangeListener(this);
		super.registerListener();
	}

	@SuppressWarnings("unused")
	private SimpleTextWatcher getSearchWatcher() {
		return new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs a search from offset "0" on every text change, with the coordinates turned
				// into strings by concatenation, the category from mType and the box's current
				// text as the key.
				App.getInstance()
						.getService("Store_Service", StoreService.class)
						.asyncSearch(App.longitude + "", App.latitude + "", "0", mType,
								mEditKey.getText().toString());
			}
		};
	}

	@Override
	public void onDestroyView() {
		// Undoes both registrations made in registerListener, so the view stops receiving text and
		// search events once it is destroyed.
		mEditKey.removeTextChangedListener(mSearchWatcher);
		App.getInstance().getService("Store_Service", StoreService.class).removePropertyChangeListener(this);
		super.onDestroyView();
	};

	@Override
	public void onRefresh() {
		// Pull-to-refresh repeats the current search from offset "0", just as a text change does.
		App.getInstance()
				.getService("Store_Service", StoreService.class)
				.asyncSearch(App.longitude + "", App.latitude + "", "0", mType, mEditKey.getText().toString());
	}

	@Override
	public void onLoad() {
		@SuppressWarnings("rawtypes")
		List data = null;
		
		// Load-more picks the cached list matching mType; for a type other than 0 or 1 data stays
		// null and no request is made.
		if (mType == 0) {
			data = (List<StoreModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
					.get("SearchStoreList");
		} else if (1 == mType) {
			data = (List<ProductModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
					.get("SearchProductList");
		}

		// The number of rows already cached becomes the next start offset: with 20 cached stores,
		// the request is sent with startid "20". An empty or missing list sends nothing, so
		// load-more only works after a first page has arrived.
		if (data != null && data.size() > 0) {
			String startid = data.size() + "";
			App.getInstance()
					.getService("Store_Service", StoreService.class)
					.asyncSearch(App.longitude + "", App.latitude + "", startid, mType, mEditKey.getText().toString());
		}
	}

	@Override
	protected void closeLoading() {
		// mSwipeLayout is null until init has run, so the check lets closeLoading be called early
		// without failing. Both the refresh and load-more spinners are stopped because either
		// request may be the one being answered.
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The model is read from the R.id.tag_data tag that the adapters' getView sets, since the
		// plain tag holds the view holder. Store rows pass mDelivers and product rows pass
		// mTypeDelivery as the delivery argument, each turned into a string.
		if (view.getTag(R.id.tag_data) != null) {
			if (view.getTag(R.id.tag_data) instanceof StoreModel) {
				StoreModel model = (StoreModel) view.getTag(R.id.tag_data);
				System.err.println("商铺ID" + model.mStoreId);
				jumpTo(StoreGoodFragment.create(model.mDelivers + "", model.mStoreId, model.mStoreName));
			} else if (view.getTag(R.id.tag_data) instanceof ProductModel) {
				ProductModel model = (ProductModel) view.getTag(R.id.tag_data);
				System.err.println("菜品对应商铺ID" + model.mStoreID);
				jumpTo(StoreGoodFragment.create(model.mTypeDelivery + "", model.mStoreID, model.mStoreName));
			}
		}
	}

	@SuppressWarnings({ "static-access", "unchecked" })
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// Each branch stops the spinners first. With results, the empty-result layout is hidden
		// and the matching adapter is refreshed, or a new one is created if the other kind is
		// installed.
		if ("Pro_Search_Store".equalsIgnoreCase(event.getPropertyName())) {
			closeLoading();
			List<StoreModel> data = (List<StoreModel>) App.getInstance().getDataCacheService().get("SearchStoreList");
			if (data != null && data.size() > 0) {
				storeCollectLayout2.setVisibility(View.GONE);
				if (mAdapter != null && mAdapter instanceof SearchStoreAdapter) {
					mAdapter.notifyDataSetChanged();
				} else {
					mListView.setAdapter(mAdapter = new SearchStoreAdapter());
				}
			} else {
				// With no results the tip layout is shown and whichever adapter is current is
				// notified, so its rows are recounted from the cache.
				storeCollectLayout2.setVisibility(View.VISIBLE);
				txtTips.setText("没有搜索到店铺");
				mAdapter.notifyDataSetChanged();
			}
		} else if ("Pro_Search_Product".equalsIgnoreCase(event.getPropertyName())) {
			closeLoading();
			List<ProductModel> data = (List<ProductModel>) App.getInstance().getDataCacheService()
					.get("SearchProductList");
			if (data != null && data.size() > 0) {
				storeCollectLayout2.setVisibility(View.GONE);
				if (mAdapter != null && mAdapter instanceof SearchProductAdapter) {
					mAdapter.notifyDataSetChanged();
				} else {
					mListView.setAdapter(mAdapter = new SearchProductAdapter());
				}
			} else {
				storeCollectLayout2.setVisibility(View.VISIBLE);
				txtTips.setText("没有搜索到菜品");
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("InflateParams")
	private class SearchStoreAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView ImgStoreCircleAvtor;
			TextView TxtCircleName;
			TextView TxtAddress;
			TextView txtDestion;
			StoreModel model;
			RatingBar ratingBar;
			TextView deliversTextView;
		}

		@Override
		public int getCount() {
			List<StoreModel> data = (List<StoreModel>) App.getInstance().getDataCacheService().get("SearchStoreList");
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			List<StoreModel> data = (List<StoreModel>) App.getInstance().getDataCacheService().get("SearchStoreList");
			return data != null ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only once, and its child views are kept in a ViewHolder on the
			// view's plain tag so recycled rows can reuse them.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_evaluation_head, null);
				holder = new ViewHolder();
				holder.ImgStoreCircleAvtor = (ImageView) convertView.findViewById(R.id.img_evaluation);
				holder.TxtCircleName = (TextView) convertView.findViewById(R.id.txt_evaluation_name);
				holder.TxtAddress = (TextView) convertView.findViewById(R.id.txt_evaluation_adress);
				holder.txtDestion = (TextView) convertView.findViewById(R.id.txt_location);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rb_star);
				holder.deliversTextView = (TextView) convertView.findViewById(R.id.txt_evaluation_type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			StoreModel model = (StoreModel) getItem(position);
			if (model != null) {
				App.getInstance().getImageLoaderService().load(holder.ImgStoreCircleAvtor, model.mStoreUrl);
				holder.TxtCircleName.setText(model.mStoreName);
				holder.TxtAddress.setText(model.mStoreAddress);
				// The level is converted with Integer.valueOf and negative values are shown as
				// zero stars, so -1 gives 0 and 4 gives 4.
				int i = Integer.valueOf(model.mStoreLevel);
				holder.ratingBar.setRating(i < 0 ? 0 : i);
				// 2 means home delivery and 1 means self pickup. Any other value clears the label.
				if (2 == model.mDelivers) {

					holder.deliversTextView.setText("送货上门");
					holder.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_green);
				} else if (1 == model.mDelivers) {
					holder.deliversTextView.setText("上门自提");
					holder.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_orange);
				} else {
					holder.deliversTextView.setText("");
					holder.deliversTextView.setBackgroundResource(0);
				}
				holder.txtDestion.setText(StringUtils.formatDistance(model.mDistance));
				// The model is stored under a separate tag key so that onItemClick can find it
				// without disturbing the holder.
				convertView.setTag(R.id.tag_data, model);
			}
			return convertView;
		}
	}

	@SuppressLint("InflateParams")
	private class SearchProductAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			List<ProductModel> data = (List<ProductModel>) App.getInstance().getDataCacheService()
					.get("SearchProductList");
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			List<ProductModel> data = (List<ProductModel>) App.getInstance().getDataCacheService()
					.get("SearchProductList");
			return data != null ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.product_item, null);
				item = new Item();
				item.mLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
				item.mLogoSpecial = (ImageView) convertView.findViewById(R.id.imgSpecial);
				item.mName = (TextView) convertView.findViewById(R.id.txtName);
				item.mPriceName = (TextView) convertView.findViewById(R.id.txtPriceName);
				item.mStoreName = (TextView) convertView.findViewById(R.id.txtStoreName);
				item.mPrice2 = (TextView) convertView.findViewById(R.id.txtPrice2);
				item.mPrice1 = (TextView) convertView.findViewById(R.id.txtPrice1);
				item.mDelivers = (TextView) convertView.findViewById(R.id.txt_evaluation_type);
				item.mDistance = (TextView) convertView.findViewById(R.id.txt_location);
				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}

			ProductModel model = (ProductModel) getItem(position);
			if (model != null) {
				App.getInstance().getImageLoaderService().load(item.mLogo, model.mProductUrl);
				item.mStoreName.setText(model.mStoreName);
				item.mName.setText(model.mProductName);
				// When mIsspecal is 1, the sale price is the main price and the regular price
				// appears struck through below, along with the special badge; otherwise only the
				// regular price shows, in red. Both branches set the visibility of mPrice2 and
				// mLogoSpecial because a recycled row would otherwise keep the previous row's
				// state. Prices go through Double.parseDouble, which throws on a non-numeric
				// string, and are formatted with grouping and two decimals, so "1234.5" becomes
				// "1,234.50".
				if (1 == model.mIsspecal) {
					String originalprice = new DecimalFormat("###,###,##0.00").format(Double
							.parseDouble(model.mProductSlaePrice));
					item.mPriceName.setText(TxtUtil.addColorSpan(getResources().getColor(R.color.red), "特价:"));
					item.mPrice1.setText("￥" + originalprice);
					item.mPrice2.setText(TxtUtil.addStrikeSpan("原价:  ￥"
							+ new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductPrice))));
					item.mPrice2.setVisibility(View.VISIBLE);
					item.mLogoSpecial.setVisibility(View.VISIBLE);
				} else {
					item.mPriceName.setText("单价:");
					item.mPrice1.setText(TextUtils.concat("￥",
							TxtUtil.addColorSpan(getResources().getColor(R.color.red),
									new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductPrice)))));
					item.mPrice2.setVisibility(View.GONE);
					item.mLogoSpecial.setVisibility(View.GONE);
				}
				System.err.println(model.mTypeDelivery);
				// Uses the same mapping as store rows, 2 for home delivery and 1 for self pickup,
				// with string resources; other values clear the text and background so a recycled
				// row keeps no old label.
				if (2 == model.mTypeDelivery) {

					item.mDelivers.setText(R.string.delivery_home);
					item.mDelivers.setBackgroundResource(R.drawable.btn_green_bg);
				} else if (1 == model.mTypeDelivery) {
					item.mDelivers.setText(R.string.delivery_self);
					item.mDelivers.setBackgroundResource(R.drawable.btn_oragne_bg);
				} else {
					item.mDelivers.setText("");
					item.mDelivers.setBackgroundResource(0);
				}
				item.mDistance.setText(StringUtils.formatDistance(model.mDistance));
				convertView.setTag(R.id.tag_data, model);
			}
			return convertView;
		}

		/**
		 * Holds one product row's child views and is kept on the row's plain tag.
		 */
		class Item {
			public ImageView mLogo;
			public TextView mName;
			public TextView mPriceName;
			public TextView mStoreName;
			public TextView mPrice1;
			public TextView mPrice2;
			public TextView mDelivers;
			public TextView mDistance;
			public ImageView mLogoSpecial;
		}
	}

	/** @Fields storeCollectLayout2 没有搜索到店铺 */
	private View storeCollectLayout2;
	/** @Fields txtTips 文字 */
	private TextView txtTips;
}
