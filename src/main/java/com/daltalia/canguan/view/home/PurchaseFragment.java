/*
 * Shows the purchasable products held in the data cache under "PurchaseAllDataList", lets the user
 * add them to or remove them from the usual list, and opens a keyword search. Pull-to-refresh and
 * scroll-to-bottom ask OthersServices to fetch a page; the adapter reads the cache on every call.
 * When the service fires "GetAllPurchaseProductSuccess", propertyChange redraws the list and stops
 * the spinners. Add and remove requests run in AsyncTasks that call HanNongSite with the current
 * user's id and token, then reload the list depending on the JSON status.
 */
package com.daltalia.canguan.view.home;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 可采购商品列表
 * 
 */
public class PurchaseFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayoutEx.OnLoadListener, View.OnClickListener, Refreshable {

	// 刷新监听
	private SwipeRefreshLayoutEx mSwipeLayout;

	// 数据源
	private BaseAdapter mAdapter;

	/**
	 * List backed by PurchaseAdapter; its rows carry their PurchaseModel under R.id.tag_data for
	 * onItemClick.
	 */
	private ListView mListView;

	// 是否刷新
	private boolean mRefresh = true;

	private LinearLayout layoutPurchase;
	/**
	 * Free text typed by the user; the search button passes it on unchanged, even when empty.
	 */
	private EditText editSearch;
	private ImageView imgSearch;

	/**
	 * Made visible while an add or remove request is running, and hidden again in the finally
	 * block of DeliteUsualProduct and AddUsuslProduct.
	 */
	private View mProgressContainer;

	private String filter;

	// 刷新需要的标识
	private String refreshKey = "0";

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_purchase;
	}

	@Override
	protected void init() {
		super.init();

		mListView = (ListView) mRootView.findViewById(R.id.listView);
		// The adapter keeps no list of its own, so the ListView shows whatever the cache holds
		// when notifyDataSetChanged is called.
		mListView.setAdapter(mAdapter = new PurchaseAdapter());
		mListView.setOnItemClickListener(this);

		mSwipeLayout = (SwipeRefreshLayoutEx) mRootView
				.findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(R.color.red_light,
				R.color.green_light, R.color.blue_bright, R.color.orange_light);
		// Footer layout that the swipe layout shows while onLoad is fetching the next page.
		mSwipeLayout.setFooterView(getActivity(), mListView,
				R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);

		editSearch = (EditText) findViewById(R.id.editSearch);
		mProgressContainer = findViewById(R.id.progressBar);
		imgSearch = (ImageView) findViewById(R.id.imgSearch);
		// Opens PurchaseSearchResultFragment, which takes the search text from its Bundle
		// arguments.
		imgSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = editSearch.getText().toString();
				jumpTo(PurchaseSearchResultFragment.newinstance(str));
			}
		});

		// mRefresh starts true, so this first call posts the initial pull-to-refresh fetch.
		refreshList();
	}

	@Override
	protected void registerListener() {
		// Subscribes this fragment to OthersServices property events so that propertyChange sees
		// the fetch result; onDestroyView removes it before the view goes away.
		App.getInstance().getOthersService().addPropertyChangeListener(this);
		super.registerListener();
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getOthersService().removePropertyChangeListener(this);
		super.onDestroyView();
	}

	// 上滑加载更多
	@Override
	public void onLoad() {
		// The number of cached rows is used as the next start offset. For example, 20 cached items
		// give startid "20". A null or empty cache sends no request.
		List<PurchaseModel> purchaseModels = (List<PurchaseModel>) App
				.getInstance()
				.getService("DataCache_Service", DataCacheService.class)
				.get("PurchaseAllDataList");
		if (purchaseModels == null || purchaseModels.size() <= 0) {
			return;
		}
		String startid = String.valueOf(purchaseModels.size());
		// Remembered so that a pull-to-refresh made before the success event asks for the same
		// offset again.
		refreshKey = startid;
		App.getInstance()
				.getService("Other_Service", OthersServices.class)
				.asyncGetAllPurchase(startid);
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// Both branches request from the offset in refreshKey: "0" after a success event,
		// otherwise the last load-more offset.
		if (refreshKey.equals("0")) {
			App.getInstance()
					.getService("Other_Service", OthersServices.class)
					.asyncGetAllPurchase("0");
		} else {
			App.getInstance()
					.getService("Other_Service", OthersServices.class)
					.asyncGetAllPurchase(refreshKey);
		}
	}

	@Override
	public void setRefresh(boolean val) {
		mRefresh = val;
	}

	protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
		return mSwipeLayout;
	}

	@Override
	public boolean isRefresh() {
		return mRefresh;
	}

	// 刷新列表
	public void refreshList() {
		load();
	}

	// 加载前的初始化
	protected void load() {
		// The flag is cleared at once, so repeated calls before the posted Runnable runs queue
		// only one fetch. Posting to the swipe layout defers setRefreshing until the view can show
		// the spinner.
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
	protected void closeLoading() {
		// mSwipeLayout is null until init has run, so this can be called safely earlier.
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// Resets the offset to "0", redraws the rows from the cache and stops both the refresh
		// spinner and the load-more footer.
		if ("GetAllPurchaseProductSuccess".equalsIgnoreCase(event
				.getPropertyName())) {
			refreshKey = "0";
			mAdapter.notifyDataSetChanged();
			closeLoading();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the model that getView stored on the row. Without a login the user is sent to
		// LoginFragment; otherwise SearchFragment opens with the product name.
		PurchaseModel clickModel = (PurchaseModel) view
				.getTag(R.id.tag_data);
		if (!App.getInstance().getUserService().isLogin()) {
			T.showShort(getActivity(), "加入常用请先登录!");
			jumpTo(new LoginFragment());
		} else {
			jumpTo(SearchFragment.create(1, clickModel.merchancename));
		}
	}

	/**
	 * 删除常用列表
	 */
	public void DeliteUsualProduct(final String comid) {
		// Sends a remove request for the usual-list entry identified by comid and shows the
		// progress view while it runs.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				// If there is no current user, the field access throws inside the try. The
				// exception is logged and "" is returned, which then fails JSON parsing in
				// onPostExecute.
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
					// Any failure leaves result as "", so onPostExecute takes the JSONException
					// path.
					Log.e("error", e);

				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				try {
					JSONObject json = new JSONObject(result);
					// A missing status reads as 0 and falls into default. Status 1 shows the
					// message and forces a reload. Status -1 leaves the switch and shows the
					// message as a long toast. Every path, including the returns, still hides the
					// progress view in finally.
					int status = json.optInt("status");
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
				} finally {
					mProgressContainer.setVisibility(View.GONE);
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
				mProgressContainer.setVisibility(View.VISIBLE);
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
					// Status 1 shows a short toast and then continues after the switch, where the
					// same message is shown as a long toast and the list reloads. Status -1 takes
					// only that later path. Any other status, including a missing one, reloads
					// without a toast.
					int status = json.optInt("status");
					switch (status) {
					case -1:
						break;
					case 1:
						T.showShort(getActivity(), json.optString("msg"));
						mAdapter.notifyDataSetChanged();
						break;
					default:
						setRefresh(true);
						refreshList();

						mAdapter.notifyDataSetChanged();
						return;
					}
					T.showLong(getActivity(), json.optString("msg"));
					setRefresh(true);
					refreshList();
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					Log.e("", e);
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}

			}
		}.execute();

	}

	// 填充数据
	class PurchaseAdapter extends BaseAdapter {
		/**
		 * Looked up on every call, so rows follow each replacement of the cache entry.
		 */
		private List<PurchaseModel> getItems() {
			return (List<PurchaseModel>) App
					.getInstance()
					.getService("DataCache_Service", DataCacheService.class)
					.get("PurchaseAllDataList");
		}

		@Override
		public int getCount() {
			// A missing cache entry shows as an empty list instead of throwing.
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item;
			// A new row view is inflated only when no recycled one is given. The holder keeps the
			// child views so later binds skip findViewById.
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
			// Exactly one of the two layouts is visible: layoutFirst when isCommon is "0",
			// layoutSecond for any other value.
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

			// Listeners are set again on every bind because recycled rows must act on the model of
			// their current position.
			item.txtChange.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!App.getInstance().getUserService().isLogin()) {
						T.showShort(getActivity(), "加入常用请先登录!");
						jumpTo(new LoginFragment());
					} else {
						// Removal is keyed by commonmerchanceid, while adding uses tmerid.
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
					}
					if (App.getInstance().getUserService().isLogin()) {
						AddUsuslProduct(model.tmerid);
					}

				}
			});

			// Read back by onItemClick, which gets only the row view.
			convertView.setTag(R.id.tag_data, model);
			return convertView;
		}

	}

	/**
	 * View holder stored as the row's plain tag.
	 */
	class Item {
		ImageView mImageView;
		TextView txtProductName;
		TextView txtChange;
		TextView txtAdd;
	}

}
