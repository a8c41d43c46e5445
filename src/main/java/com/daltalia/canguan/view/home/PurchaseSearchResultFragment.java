/*
 * Lists the purchase products found for a search text given through newinstance, reading them from
 * the data cache entry "PurchaseSearchResult". Refresh asks OthersServices for results from offset
 * "0", and load-more asks from the number of results already cached. When
 * "GetPurchaseSearchResultSuccess" arrives, the list is redrawn and an empty-state view is
 * toggled. Rows can add or remove a usual-list entry through HanNongSite requests, which reload
 * the search on success.
 */
package com.daltalia.canguan.view.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.search.SearchFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.log.Log;
import com.daltalia.model.PurchaseModel;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.OthersServices;
import com.daltalia.util.T;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采购商品搜索结果
 * 
 */
public class PurchaseSearchResultFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayoutEx.OnLoadListener, Refreshable {

	// 刷新监听
	private SwipeRefreshLayoutEx mSwipeLayout;

	private ListView mListView;
	/**
	 * true until the first load() call; set back to true by a successful add or remove, so that
	 * the next refreshList fetches again.
	 */
	private boolean mRefresh = true;

	/**
	 * Search text taken from the arguments in init and sent with every search request.
	 */
	private String str;

	private PurchaseSearchAdapter mAdapter;

	/**
	 * Shown only when the cached result is null or empty after a success event.
	 */
	private View mNoDataLayout;
	
	/**
	 * The text goes into the arguments Bundle because init reads it from there. A fragment made
	 * any other way has no arguments for init to read.
	 */
	public static PurchaseSearchResultFragment newinstance(String searcheString) {
		Bundle bundle = new Bundle();
		bundle.putString("searcheString", searcheString);

		PurchaseSearchResultFragment fragment = new PurchaseSearchResultFragment();
		fragment.setArguments(bundle);
		return fragment;
	}


	@Override
	protected int getLayoutID() {
		return R.layout.fragment_purchase_result;
	}

	@Override
	protected void init() {
		super.init();
		
		mNoDataLayout = findViewById(R.id.noDataLayout);

		mListView = (ListView) findViewById(R.id.listView);

		mListView.setAdapter(mAdapter = new PurchaseSearchAdapter());
		mListView.setOnItemClickListener(this);
		

		mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(R.color.red_light,
				R.color.green_light, R.color.blue_bright, R.color.orange_light);
		mSwipeLayout.setFooterView(getActivity(), mListView,
				R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);

		// Must be set before refreshList, because the posted onRefresh sends this text.
		str = getArguments().getString("searcheString");

		// mRefresh starts true, so this posts the first search for offset "0".
		refreshList();

	}

	@Override
	protected void registerListener() {
		// Required for propertyChange to receive the search result; the listener is removed again
		// in onDestroyView.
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

	protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
		return mSwipeLayout;
	}

	protected ListView getListView() {
		return mListView;
	}

	public void refreshList() {
		load();
	}

	protected void load() {
		// Only the first call while the flag is set posts a fetch; the flag is cleared before the
		// Runnable runs.
		if (isRefresh()) {
			getSwipeRefreshLayout().post(new Runnable() {

				@Override
				public void run() {
					getSwipeRefreshLayout().setRefreshing(true);
					onRefresh();
				}
			});
			setRefresh(false);
		}
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void onLoad() {
		// The next page starts at the cached result count. For example, 15 cached rows give "15",
		// still with the same search text. No request is sent when nothing is cached.
		List<PurchaseModel> lastMember = (List<PurchaseModel>) App
				.getInstance()
				.getService("DataCache_Service", DataCacheService.class)
				.get("PurchaseSearchResult");
		if (lastMember == null || lastMember.size() <= 0) {
			return;
		}
		String lastStartId = String.valueOf(lastMember.size());
		App.getInstance()
				.getService("Other_Service", OthersServices.class)
				.asyncPurchaseSearch(lastStartId, str);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh always restarts at offset "0".
		App.getInstance()
				.getService("Other_Service", OthersServices.class)
				.asyncPurchaseSearch("0", str);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the model stored on the row view and opens SearchFragment with its name; no login
		// is needed here.
		PurchaseModel model = (PurchaseModel) view
				.getTag(R.id.tag_data);

		jumpTo(SearchFragment.create(1, model.merchancename));

	}

	@Override
	protected void closeLoading() {
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if ("GetPurchaseSearchResultSuccess".equalsIgnoreCase(event
				.getPropertyName())) {
			// Read again here so the empty-state view matches the data the adapter is about to
			// draw.
			List<PurchaseModel> models = (List<PurchaseModel>) App
					.getInstance()
					.getService("DataCache_Service", DataCacheService.class)
					.get("PurchaseSearchResult");
			if (models == null || models.size() <= 0) {
				mNoDataLayout.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			} else {
				mNoDataLayout.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}
			// Stops the refresh spinner and the load-more footer after either outcome.
			closeLoading();
			
		}
	}
	
	
		
	/**
	 * 删除常用列表
	 */
	public void DeliteUsualProduct(final String comid) {
		// Sends a remove request for comid without any progress view. The status handling follows
		// the same rules as in AddUsuslProduct.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				User user = App.getInstance().getUserService().getCurrentUser();
				try {
					String url = HanNongSite
							.generateRequestUrl(
									"https://203.0.113.10:8080/shop/restaurant/commonmerc.hoyip?behavior=Del",
									new String[] { "userid",
											user.mUserID,
											"tokenid",
											user.mTokenID,
											"comid", comid });

					result = HanNongSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("error", e);

				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				try {
					// A result of "" or any text that is not JSON raises JSONException, which is
					// only logged.
					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					// Status 1 shows a short toast and re-runs the search from offset "0". Status
					// -1 shows the message as a long toast. Any other status, including a missing
					// one read as 0, does nothing.
					switch (status) {
					case -1:
						break;
					case 1:
						T.showShort(getActivity(), json.optString("msg"));
						setRefresh(true);
						refreshList();

						return;
					default:
						return;
					}
					T.showLong(getActivity(), json.optString("msg"));
				} catch (JSONException e) {
					Log.e("", e);
				} 

			}
		}.execute();

	}

	/**
	 * 加入常用列表
	 */
	public void AddUsuslProduct(final String tmerid) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				User user = App.getInstance().getUserService().getCurrentUser();
				try {
					String url = HanNongSite
							.generateRequestUrl(
									"https://203.0.113.10:8080/shop/restaurant/commonmerc.hoyip?behavior=AddCommonMerch",
									new String[] { "userid",
											user.mUserID,
											"tokenid",
											user.mTokenID,
											"tmerid", tmerid });

					result = HanNongSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("error", e);

				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				try {
					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					// The status is handled the same way as in DeliteUsualProduct: 1 reloads with
					// a short toast, -1 shows a long toast, and other values are ignored.
					switch (status) {
					case -1:
						break;
					case 1:
						T.showShort(getActivity(), json.optString("msg"));
						setRefresh(true);
						refreshList();

						return;
					default:
						return;
					}
					T.showLong(getActivity(), json.optString("msg"));
				} catch (JSONException e) {
					Log.e("", e);
				} 

			}
		}.execute();

	}

	// 填充数据
	class PurchaseSearchAdapter extends BaseAdapter {
		/**
		 * Reads the search cache entry rather than the full product list, so both fragments can
		 * use the same row layout with different data.
		 */
		private List<PurchaseModel> getItems() {
			return (List<PurchaseModel>) App
					.getInstance()
					.getService("DataCache_Service", DataCacheService.class)
					.get("PurchaseSearchResult");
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
			// Inflates and caches the child views only for a new row; recycled rows reuse the Item
			// holder stored as the tag.
			if (convertView == null) {
				item = new Item();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.fragment_purchase_item, null);
				item.mImageView = (ImageView) convertView
						.findViewById(R.id.imgLogo);
				item.txtProductName = (TextView) convertView
						.findViewById(R.id.txtProductName);
				item.txtChange = (TextView) convertView
						.findViewById(R.id.txtChange);
				item.txtAdd = (TextView) convertView.findViewById(R.id.txtAdd);

				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}

			final PurchaseModel model = (PurchaseModel) getItem(position);

			App.getInstance().getImageLoaderService()
					.load(item.mImageView, model.imgurl);
			item.txtProductName.setText(model.merchancename);
			// isCommon "0" shows layoutFirst and any other value shows layoutSecond, so a recycled
			// row never shows both.
			if (model.isCommon.equals("0")) {
				convertView.findViewById(R.id.layoutFirst)
						.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.layoutSecond)
						.setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.layoutFirst)
						.setVisibility(View.GONE);
				convertView.findViewById(R.id.layoutSecond).setVisibility(
						View.VISIBLE);
			}

			// Set on every bind so that a recycled row acts on its current model. Without a login
			// the user is sent to LoginFragment.
			item.txtChange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!App.getInstance().getUserService().isLogin()) {
						T.showShort(getActivity(), "加入常用请先登录!");
						jumpTo(new LoginFragment());
					} else {
						DeliteUsualProduct(model.commonmerchanceid);
					}
				}
			});

			item.txtAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!App.getInstance().getUserService().isLogin()) {
						T.showShort(getActivity(), "加入常用请先登录!");
						jumpTo(new LoginFragment());
					} else {
						AddUsuslProduct(model.tmerid);
					}
				}
			});

			// Lets onItemClick get the model from the clicked row view.
			convertView.setTag(R.id.tag_data, model);
			return convertView;
		}

	}

	class Item {
		ImageView mImageView;
		TextView txtProductName;
		TextView txtChange;
		TextView txtAdd;
	}

}
