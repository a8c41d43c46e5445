/*
 * Shows a pull-to-refresh, pinned-section list of orders and lets the user pay for, confirm,
 * review or open each one. Each order from the subclass's getDataSource becomes a header, footer
 * and spacer row in OrderListAdapter. Row clicks route back to this fragment's onClick. Payments
 * run in two phases: an async request gets pay parameters from the server and hands them to the
 * Alipay, WeChat or UnionPay SDK, and the result is then kept in payResult or bundle with mClose
 * raised. The next onResume reports that result through OrderService.asyncAddPay, and the list
 * reloads when property events or the "Details" broadcast arrive.
 */
package com.daltalia.canguan.view.sign;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.pay.Pay;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.log.Log;
import com.daltalia.model.OrderModel;
import com.daltalia.model.ProductModel;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.ImageLoaderService;
import com.daltalia.service.OrderService;
import com.daltalia.service.OthersServices;
import com.daltalia.util.PayResult;
import com.daltalia.util.StringUtils;
import com.daltalia.util.T;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;
import com.daltalia.view.third.PinnedSectionListView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the order list, its type code and visibility; this base class owns the views,
 * the adapter, paging and the payment flow that all order tabs share.
 */
public abstract class BaseSignListFragment extends BaseResFragment
		implements SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayoutEx.OnLoadListener, Refreshable {
	protected View mProgressContainer;
	/**
	 * Raised by a payment callback (Alipay thread, WeChat or UnionPay receiver) and cleared by
	 * onResume, so each payment result is reported once.
	 */
	private boolean mClose;
	/**
	 * Holds the extras of the last WeChat or UnionPay result broadcast; onResume reads it
	 * according to the user's pay type.
	 */
	private Bundle bundle;
	protected OrderModel mData;
	private OrderListAdapter mAdapter;
	protected PinnedSectionListView mListView;
	protected BroadcastReceiver mReceiver;
	private SwipeRefreshLayoutEx mSwipeLayout;
	/**
	 * Starts true, so the first load() call fetches data; load() clears it, so later calls do
	 * nothing until setRefresh(true) or refreshList() sets it again.
	 */
	private boolean mRefresh = true;
	private String mMessage = "";
	/**
	 * Order IDs being paid. It is sent as WeChat extData, passed to asyncAddPay, and its first
	 * element is the order whose coupon is cleared after a failed or cancelled payment.
	 */
	protected JSONArray orderArray;
	/**
	 * Filled on the main thread after Alipay's PayTask returns, and read by onResume when the
	 * user's pay type is Alipay.
	 */
	private PayResult payResult;// 支付宝支付结果
	protected LinearLayout layoutHead;
	protected LinearLayout progressContainer;
	ViewPager viewpager;
	final ArrayList<View> aViews = new ArrayList<View>();
	public static int sign = 0;

	@Override
	protected int getLayoutID() {
		return R.layout.swipe_refresh_pinned_list;
	}

	public OrderListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Visibility flag left to each subclass; nothing in this class reads it.
	 */
	protected abstract boolean getIsVisible();

	/**
	 * Type code passed to OrderService.asyncGeOrdertList for both the first page and later pages;
	 * upOrState also compares it with 0.
	 */
	protected abstract int getDataType();

	public void setRefresh(boolean val) {
		mRefresh = val;
	}

	public boolean isRefresh() {
		return mRefresh;
	}

	/**
	 * Wires the views, adapter, swipe layout and payment receivers. The adapter must exist before
	 * data arrives, because it reads getDataSource on every call rather than caching items.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void init() {
		super.init();

		mProgressContainer = findViewById(R.id.progressContainer);

		mListView = (PinnedSectionListView) findViewById(R.id.listView);
		// The adapter is kept in mAdapter so subclasses can reach it through getAdapter after a
		// reload.
		mListView.setAdapter(mAdapter = new OrderListAdapter());

		progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
		mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(
				android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		// The footer lets SwipeRefreshLayoutEx show a load-more row under the list; reaching it
		// calls onLoad, while pulling down calls onRefresh.
		mSwipeLayout.setFooterView(getActivity(), mListView,
				R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		// 注册监听
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWeiXinReceiver,
				new IntentFilter("Action_WeixinPay"));
		// Both payment receivers live on the local broadcast manager until onDestroyView. Their
		// handlers only store the result, and reporting waits for onResume.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUnionReceiver,
				new IntentFilter("Action_UnionPay"));
		// 订单详情返回后按需刷新列表
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The detail screen signals with the DataChance extra whether the order changed;
				// the list is reloaded only when it is true.
				if (intent.getBooleanExtra("DataChance", false)) {
					refreshList();
				}
				// The receiver removes itself after one broadcast, because onClick registers it
				// again each time an order detail is opened.
				LocalBroadcastManager.getInstance(getActivity())
						.unregisterReceiver(this);
			}
		};
	}

	/**
	 * Hook with an empty body; subclasses may override it to add a header to mListView.
	 */
	protected void createListViewHead() {

	}

	/**
	 * Orders currently shown. The adapter rebuilds its rows from this on each call, and onLoad
	 * uses its last element as the paging cursor.
	 */
	protected abstract List<OrderModel> getDataSource();

	/**
	 * 优惠券，默认是没有的
	 * 
	 * @return 优惠券ID
	 */
	protected String getCouponID() {
		// "-1" is the value sent as preferentialid in the Alipay, WeChat and UnionPay requests
		// when a subclass does not override this.
		return "-1";
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		// Subscribes to OthersServices events handled in propertyChange; onDestroyView removes the
		// listener so a destroyed view gets no callbacks.
		App.getInstance().getService("Other_Service", OthersServices.class)
				.addPropertyChangeListener(this);
	}

	@Override
	public void refresh() {
		super.refresh();
		// Unlike refreshList, this asks for the first page at once, without checking mRefresh and
		// without showing the refresh spinner.
		onRefresh();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);

		// Event names are compared ignoring case. Any other event is only passed to the
		// superclass.
		if (event.getPropertyName().equalsIgnoreCase("Pro_AddPay_Order")) {
			refreshList();
		}
		// 删除订单
		else if (event.getPropertyName().equalsIgnoreCase("Order_Delete_Success")) {
			// Hides the progress overlay before reloading the list after an order is deleted.
			progressContainer.setVisibility(View.GONE);
			refreshList();
		}
	}

	@Override
	public void onDestroyView() {
		// Undoes the registrations made in init and registerListener before the parent tears the
		// view down.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWeiXinReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUnionReceiver);
		App.getInstance().getService("Other_Service", OthersServices.class)
				.removePropertyChangeListener(this);
		super.onDestroyView();
	};

	@Override
	public void onClick(View view) {
		super.onClick(view);

		switch (view.getId()) {
		case R.id.btnOrderDetail: {

			// The detail button carries its row's FootHolder as tag, which gives the order to
			// open.
			if (view.getTag() != null
					&& (view.getTag() instanceof OrderListAdapter.FootHolder)) {
				OrderListAdapter.FootHolder orderStatus = (OrderListAdapter.FootHolder) view
						.getTag();
				OrderModel model = orderStatus.model;
				// Registers the one-shot "Details" receiver just before navigating, so the detail
				// screen's reply can trigger a reload.
				LocalBroadcastManager.getInstance(getActivity())
						.registerReceiver(mReceiver,
								new IntentFilter("Details"));
				jumpTo(SignDetailsFragment.newInstance(model.mOrderID));
			}
		}
			break;
		default: {
			// Any other clicked view is acted on only when its tag is a SectionHolder, meaning a
			// store header row. Footer rows, spacer rows and other footer buttons fall through
			// with no action here.
			if (view.getTag() != null
					&& (view.getTag() instanceof OrderListAdapter.SectionHolder)) {
				OrderListAdapter.SectionHolder sectionHolder = (OrderListAdapter.SectionHolder) view.getTag();
				OrderModel model = sectionHolder.model;
				// Opens the store's goods page, passing the order's delivery method as text along
				// with the store ID and name.
				jumpTo(StoreGoodFragment.create(model.mDeliveryMethods + "",
						model.mStoreModel.mStoreId, model.mStoreModel.mStoreName));
			}
		}
			break;
		}
	}

	/**
	 * Forces the next load() to fetch, even if an earlier load already cleared the flag.
	 */
	public void refreshList() {
		setRefresh(true);
		load();
	}

	protected void load() {
		if (isRefresh()) {
			// Posted to the swipe layout so the spinner starts after the view is laid out; the
			// fetch starts in the same runnable.
			mSwipeLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeLayout.setRefreshing(true);
					onRefresh();
				}
			});

			// Cleared at once, not when the request ends, so further load() calls before the post
			// runs do not queue another fetch.
			setRefresh(false);
		}
	}

	@Override
	public void onRefresh() {
		// "0" asks for the first page; results come back to this fragment as listener.
		App.getInstance().getService("Order_Service", OrderService.class)
				.asyncGeOrdertList(this, getDataType(), "0");
	}

	@Override
	public void onLoad() {
		// Pages by the ID of the last loaded order; with 5 orders it sends the fifth order's
		// mOrderID. With an empty or null list no request is made.
		if (getDataSource() != null && getDataSource().size() > 0) {
			App.getInstance()
					.getService("Order_Service", OrderService.class)
					.asyncGeOrdertList(
							this,
							getDataType(),
							getDataSource().get(getDataSource().size() - 1).mOrderID);
		}
	}

	@Override
	protected void closeLoading() {
		// Guards against a call before init has found the swipe layout; it stops both the pull
		// spinner and the load-more footer.
		if (null != mSwipeLayout) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	/**
	 * Flattens orders into rows of several view types for PinnedSectionListView; header rows (type
	 * 0) stay pinned while their order scrolls.
	 */
	@SuppressLint("SimpleDateFormat")
	public class OrderListAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {

		/**
		 * Inflater taken from the activity when the adapter is created in init, so the fragment
		 * must be attached by then.
		 */
		LayoutInflater mInflater = getActivity().getLayoutInflater();

		/**
		 * Builds a new list on every call, three rows per order: the OrderModel header, a
		 * TotalModel footer and an empty-string spacer. With two orders, position 4 is the second
		 * order's footer.
		 */
		public List<Object> getItems() {
			List<OrderModel> models = getDataSource();
			List<Object> objects = new ArrayList<Object>();
			if (models != null) {
				for (OrderModel orderModel : models) {
					objects.add(orderModel);
					// Wraps the order so getItemViewType can tell its footer row apart from its
					// header row, since both refer to the same OrderModel.
					TotalModel total = new TotalModel();
					total.model = orderModel;
					objects.add(total);
					// The empty string matches none of the instanceof checks, so it becomes view
					// type 3.
					objects.add("");
				}
				return objects;
			} else {
				return objects;
			}
		}

		@Override
		public int getCount() {
			// getItems never returns null, so an empty or null data source yields a count of 0.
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
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns (0 to 3), or recycled views of one
			// type could be handed to another.
			return 4;
		}

		// 0:订单头 1:商品 2:订单尾 3:空白分隔
		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof OrderModel ? 0
					: getItem(position) instanceof TotalModel ? 2
							: getItem(position) instanceof ProductModel ? 1
									: 3;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only order headers pin to the top while scrolling.
			return viewType == 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Only the holder that matches this row's type is set; the other two stay null.
			SectionHolder section = null;
			ItemHolder item = null;
			FootHolder foot = null;
			switch (getItemViewType(position)) {
			case 0:
				// A null view means a fresh inflate; otherwise the recycled view of the same type
				// is reused through its holder tag.
				if (view == null) {
					section = new SectionHolder();

					view = mInflater
							.inflate(
									com.daltalia.canguan.R.layout.order_header,
									null);
					section.name = (TextView) view
							.findViewById(com.daltalia.canguan.R.id.txtDistributorName);
					// The header row routes clicks to onClick, where its SectionHolder tag opens
					// the store.
					view.setOnClickListener(BaseSignListFragment.this);
					view.setTag(section);
				} else {
					if (view.getTag() instanceof SectionHolder) {
						section = (SectionHolder) view.getTag();
					}
				}
				break;
			case 2:
				if (view == null) {
					foot = new FootHolder();
					view = mInflater
							.inflate(
									com.daltalia.canguan.R.layout.order_footer,
									null);
					foot.btnPay = (TextView) view
							.findViewById(R.id.button1);
					foot.btnEvaluated = (TextView) view
							.findViewById(R.id.button2);
					foot.btnInbound = (TextView) view.findViewById(R.id.button3);
					foot.btnDelete = (TextView) view.findViewById(R.id.button4);
					foot.txtDiscount = (TextView) view
							.findViewById(R.id.txtDiscount);
					foot.txtDeliveryTime = (TextView) view
							.findViewById(R.id.txtDeliveryTime);
					foot.layoutSince = (RelativeLayout) view
							.findViewById(R.id.layoutSince);
					foot.layoutDelivery = (RelativeLayout) view
							.findViewById(R.id.layoutDelivery);
					foot.txtVariety = (TextView) view
							.findViewById(R.id.txtVariety);
					foot.txtTotal = (TextView) view
							.findViewById(R.id.txtTotal);
					foot.txtTotalPrice = (TextView) view
							.findViewById(R.id.txtTotalPrice);
					foot.btnOrderDetail = (TextView) view
							.findViewById(R.id.btnOrderDetail);
					foot.txtShowOrderTime = (TextView) view
							.findViewById(R.id.txtShowOrderTime);
					// The detail button carries the holder as tag so onClick can read
					// holder.model, which is set below on every bind.
					foot.btnOrderDetail.setTag(foot);
					foot.btnOrderDetail
							.setOnClickListener(BaseSignListFragment.this);
					view.setTag(foot);
				} else {
					if (view.getTag() instanceof FootHolder) {
						foot = (FootHolder) view.getTag();
					}
				}
				break;
			case 1:
				if (view == null) {
					item = new ItemHolder();
					view = mInflater.inflate(
							com.daltalia.canguan.R.layout.order_item, null);
					item.img = (ImageView) view
							.findViewById(com.daltalia.canguan.R.id.image);
					item.name = (TextView) view
							.findViewById(com.daltalia.canguan.R.id.txtItemName);
					item.price = (TextView) view
							.findViewById(com.daltalia.canguan.R.id.txtPrice1);
					item.num = (TextView) view
							.findViewById(com.daltalia.canguan.R.id.txtNum);
					view.setTag(item);
				} else {
					if (view.getTag() instanceof ItemHolder) {
						item = (ItemHolder) view.getTag();
					}
				}
				break;
			case 3:
				if (view == null) {
					view = mInflater
							.inflate(
									com.daltalia.canguan.R.layout.empty_layout,
									null);
				}
				break;
			}

			// Binding runs after the view is created or reused, so recycled rows always get this
			// position's data.
			Object model = getItem(position);

			if (model != null) {
				switch (getItemViewType(position)) {
				case 0:
					OrderModel mOrderModel = (OrderModel) model;
					// Also stores the order in the holder, because the header's click handler
					// reads it from the tag.
					section.name.setText(mOrderModel.mStoreModel.mStoreName);
					section.model = mOrderModel;
					break;
				case 1:
					ProductModel product = (ProductModel) model;

					App.getInstance()
							.getService("ImageLoader_Service",
									ImageLoaderService.class)
							.load(item.img, product.mProductUrl);
					item.name.setText(product.mProductName);
					item.price.setText("￥"
							+ StringUtils.getPrice(product.mProductPrice));
					item.num.setText("X" + product.mProductMount);
					break;
				case 2:
					TotalModel totalModel = (TotalModel) model;
					// Footer rows display their order's totals, delivery info and the action
					// buttons for its state.
					final OrderModel orderModel = totalModel.model;
					foot.txtTotalPrice.setText("￥"
							+ StringUtils.getPrice(orderModel.mCusprice));// 需要支付的总金额
					foot.txtTotal.setText(orderModel.mTotal + "斤");
					foot.txtVariety.setText(orderModel.mProductCount + "种");
					foot.txtShowOrderTime.setText(orderModel.mCreatetime);
					// 配送方式
					// 1:自取(挂号订单)2:配送(预约订单)
					if (orderModel.mDeliveryMethods == 2) {
						foot.layoutDelivery.setVisibility(View.VISIBLE);
						foot.layoutSince.setVisibility(View.GONE);
						// Begin and end times are parsed as full timestamps and shown as an
						// hour:minute range such as "09:00-11:30". Parse errors are only logged,
						// and the text keeps its old value.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat showsdf = new SimpleDateFormat(
								"HH:mm");
						try {
							Date busdata = sdf.parse(orderModel.mBeginTime);
							Date enddata = sdf.parse(orderModel.mEndTime);
							foot.txtDeliveryTime.setText(showsdf.format(busdata) + "-" + showsdf.format(enddata));
						} catch (Exception e) {
							Log.e("err", e);
						}
						// The discount string is shown with one decimal and a 倍 suffix: "9"
						// becomes "9.0倍".
						DecimalFormat df = new DecimalFormat("0.0");
						foot.txtDiscount.setText(df.format(Double.parseDouble(orderModel.mDiscount)) + "倍");
					} else {
						foot.layoutDelivery.setVisibility(View.GONE);
						foot.layoutSince.setVisibility(View.VISIBLE);
					}
					// 预约订单未付款
					if (orderModel.mState == 0
							&& orderModel.mDeliveryMethods == 2) {
						foot.btnInbound.setVisibility(View.VISIBLE);
						foot.btnInbound.setText("确定收货并付款");
						foot.btnInbound.setBackgroundColor(0xFFFF6633);
						foot.btnInbound.setTag(foot);
						foot.btnInbound
								.setOnClickListener(BaseSignListFragment.this);
						foot.btnDelete.setVisibility(View.GONE);
						foot.btnDelete.setText("删除订单");
						foot.btnDelete.setTag(foot);
						foot.btnDelete
								.setOnClickListener(BaseSignListFragment.this);
						foot.btnPay.setVisibility(View.GONE);
						foot.btnEvaluated.setVisibility(View.GONE);
					}
					// 挂号未付款
					if (orderModel.mState == 0
							&& orderModel.mDeliveryMethods == 1) {
						foot.btnEvaluated.setVisibility(View.VISIBLE);
						foot.btnEvaluated.setText("确定付款");
						foot.btnEvaluated.setBackgroundColor(0xFFFF6633);
						foot.btnEvaluated.setTag(foot);
						foot.btnEvaluated
								.setOnClickListener(BaseSignListFragment.this);
						
						// In this state btnPay is labelled and wired as delete but kept hidden;
						// only the pay button shows.
						foot.btnPay.setVisibility(View.GONE);
						foot.btnPay.setText("删除订单");
						foot.btnPay.setTag(foot);
						foot.btnPay
								.setOnClickListener(BaseSignListFragment.this);
						
						foot.btnInbound.setVisibility(View.GONE);
						foot.btnDelete.setVisibility(View.GONE);
					}
					// 已付款，等待收货
					if (2 == orderModel.mState) {
						foot.btnInbound.setVisibility(View.VISIBLE);
						foot.btnInbound.setText("确定收货");
						foot.btnInbound.setBackgroundColor(0xFFFF9933);
						foot.btnInbound.setTag(foot);
						foot.btnInbound
								.setOnClickListener(BaseSignListFragment.this);
						foot.btnPay.setVisibility(View.GONE);
						foot.btnEvaluated.setVisibility(View.GONE);
						foot.btnDelete.setVisibility(View.GONE);
					
					}
					// 已经收货，可评价
					if (4 == orderModel.mState) {
						foot.btnInbound.setVisibility(View.GONE);
						foot.btnDelete.setVisibility(View.GONE);
						// 购买
						foot.btnPay.setVisibility(View.VISIBLE);
						foot.btnPay.setText("再次购买");
						foot.btnPay.setTag(foot);
						foot.btnPay
								.setOnClickListener(BaseSignListFragment.this);
						// 评价
						foot.btnEvaluated.setVisibility(View.VISIBLE);
						foot.btnEvaluated.setText("评价");
						foot.btnEvaluated.setBackgroundColor(0xFFFF6633);
						foot.btnEvaluated.setTag(foot);
						foot.btnEvaluated
								.setOnClickListener(BaseSignListFragment.this);
					}
					// 已评价
					if (5 == orderModel.mState) {
						foot.btnInbound.setVisibility(View.GONE);
						foot.btnDelete.setVisibility(View.GONE);
						// 购买
						foot.btnPay.setVisibility(View.VISIBLE);
						foot.btnPay.setText("再次购买");
						foot.btnPay
								.setOnClickListener(BaseSignListFragment.this);
						foot.btnPay.setTag(foot);
						// 已评价，按钮置灰
						foot.btnEvaluated.setVisibility(View.VISIBLE);
						foot.btnEvaluated.setText("评价");
						foot.btnEvaluated.setTag(foot);
						// Reviewed orders keep the review button visible with the grey background
						// but no new click listener.
						foot.btnEvaluated.setBackgroundColor(Color.LTGRAY);
					}
					// Set after the state branches so the holder shared by the footer buttons
					// always points to the order now bound.
					foot.model = orderModel;
					break;
				}
			}
			// Every row gets the fragment as click listener, and onClick then decides by view ID
			// and tag.
			view.setOnClickListener(BaseSignListFragment.this);
			return view;
		}

		/**
		 * Tag of header rows; model lets onClick find the store to open.
		 */
		class SectionHolder {
			TextView name;
			OrderModel model;
		}

		class ItemHolder {
			ImageView img;
			TextView name;
			TextView price;
			TextView num;
		}

		/**
		 * Tag of footer rows and of their buttons, so any footer button click can reach the order
		 * through model.
		 */
		class FootHolder {
			TextView txtVariety;
			TextView txtTotal;
			TextView txtTotalPrice;
			TextView btnOrderDetail;

			//查看优惠
			TextView txtDiscount;
			// 配送时间
			TextView txtDeliveryTime;
			// 自取
			RelativeLayout layoutSince;
			// 配送
			RelativeLayout layoutDelivery;
			TextView txtOrderDetail;
			// 时间
			TextView txtShowOrderTime;
			OrderModel model;
			TextView btnPay;
			TextView btnEvaluated;
			TextView btnInbound;
			TextView btnDelete;
		}
		
	}

	/**
	 * Sends an order state change to the server off the main thread, then reloads the list on
	 * success or shows the server message on -1.
	 */
	public void upOrState(final String orderid, final String state) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// Shows the progress overlay; the finally block in onPostExecute hides it whatever
				// the result.
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					
					// Base request URL; generateRequestUrl below appends the user ID, token, order
					// ID and new state.
					String url = "https://203.0.113.10:8080/hannong/order/orderr.hoyip?behavior=upOrState";

					User user = App.getInstance().getUserService()
							.getCurrentUser();
					// Parameters are passed as alternating name and value entries.
					url = HanNongSite.generateRequestUrl(
							url,
							new String[] { "userid", user.mUserID, "tokenid",
									user.mTokenID, "orderid", orderid, "state",
									state });

					result = HanNongSite.getInstance().httpRequest(url);

				} catch (Exception ex) {
					Log.e("", ex);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// A failed request leaves the result empty, so parsing throws and the catch
					// shows 系统繁忙.
					JSONObject json = new JSONObject(result);

					if (json.has("status")) {
						int status = json.optInt("status");
						switch (status) {
						case 1:
							// Sets the flag and calls load() so the reload runs even after the
							// flag was cleared.
							setRefresh(true);
							load();
							// 刷新首属性页
							if (getDataType() == 0) {
								// When this fragment shows type 0 orders it also asks for the type
								// 1 list, starting from "0" with this fragment as listener.
								App.getInstance()
										.getService("Order_Service",
												OrderService.class)
										.asyncGeOrdertList(
												BaseSignListFragment.this,
												1, "0");
							}
							break;
						case -1:
							// Status -1 shows the server's message; any other status does nothing
							// visible.
							T.showShort(getActivity(), json.optString("msg"));

							break;
						}
					}
				} catch (Exception ex) {
					Log.e("", ex);
					T.showShort(getActivity(), "系统繁忙");
				} finally {
					// Runs after both success and failure, so the overlay never stays up.
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	// 显示微信和银联领回的状态
	private BroadcastReceiver mWeiXinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores the WeChat response extras and raises mClose; onResume reads the error code
			// and extData from this bundle.
			if ("Action_WeixinPay".equals(intent.getAction())) {
				mClose = true;
				bundle = intent.getBundleExtra("pay_wx_data");
			}
		}
	};

	/**
	 * Same pattern for UnionPay: onResume reads the pay_result string from the stored bundle.
	 */
	private BroadcastReceiver mUnionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("Action_UnionPay".equals(intent.getAction())) {
				mClose = true;
				bundle = intent.getBundleExtra("pay_result");
			}
		}
	};

	/**
	 * 支付宝
	 * 
	 * @param orderid
	 */
	public void asyncAliPay(final String orderid) {
		// Asks the server for a signed Alipay order string, then runs the SDK payment on its own
		// thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					final String url = "https://203.0.113.10:8080/hannong/common/alipay/AlipayRequest.hoyip?behavior=alipayrequest";

					User user = App.getInstance().getUserService()
							.getCurrentUser();
					// The coupon ID, "-1" unless overridden, is sent with every payment request.
					String preferentialid = getCouponID();
					String weburl = HanNongSite
							.generateRequestUrl(
									url,
									new String[] { "orderid", orderid,
											"userid", user.mUserID, "tokenid",
											user.mTokenID, "preferentialid",
											preferentialid });
					result = HanNongSite.getInstance().httpRequest(weburl);
				} catch (Exception ex) {
					Log.e("error", ex);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {

					JSONObject json = new JSONObject(result);
					// Status 1 carries the order string in data; any other status shows the server
					// message.
					int status = json.optInt("status");

					switch (status) {
					case 1:
						final String url = json.optString("data");
						// PayTask.pay blocks until the Alipay screen returns, so it runs outside
						// the main thread.
						Thread thread = new Thread(new Runnable() {
							public void run() {
								PayTask alipay = new PayTask(getActivity());
								final String result = alipay.pay(url + "");
								// 结果交给主线程；界面已先恢复时在此上报
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										payResult = new PayResult(result);
										mClose = true;
										// If the fragment is already resumed when the result
										// arrives, no lifecycle onResume will follow, so it is
										// called here to report the result now. Otherwise the next
										// real onResume reports it.
										if (isResumed()) {
											onResume();
										}
									}
								});
							}
						});
						thread.start();
						break;
					default:
						// Server-side rejections are shown as a short toast with the server's msg.
						T.showShort(getActivity(), json.optString("msg"));
						break;
					}

				} catch (Exception ex) {
					Log.e("error", ex);
					T.showShort(getActivity(), "系统繁忙");
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	/*
	 * 微信支付
	 */
	public void asyncWeChatPay(final String orderid) {
		// Fetches WeChat prepay parameters from the server and sends a PayReq through the WeChat
		// SDK; the result comes back through mWeiXinReceiver.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					final String url = "https://203.0.113.10:8080/hannong/pay/wx/MyWxpay.hoyip?behavior=exrepwn";

					User user = App.getInstance().getUserService()
							.getCurrentUser();
					String preferentialid = getCouponID();

					String weburl = HanNongSite
							.generateRequestUrl(
									url,
									new String[] { "orderid", orderid,
											"userid", user.mUserID, "tokenid",
											user.mTokenID, "preferentialid",
											preferentialid });
					result = HanNongSite.getInstance().httpRequest(weburl);
				} catch (Exception ex) {
					Log.e("error", ex);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {

					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");

					switch (status) {
					case 1:
						IWXAPI msgApi = WXAPIFactory.createWXAPI(getActivity(),
								null);
						// Each field of PayReq is copied by name from the data object of the
						// server reply.
						PayReq req = new PayReq();
						JSONObject data = json.optJSONObject("data");
						req.appId = data.optString("appid");
						req.partnerId = data.optString("partnerid");
						req.prepayId = data.optString("prepayid");
						req.packageValue = data.optString("package");
						req.nonceStr = data.optString("noncestr");
						req.timeStamp = data.optString("timestamp");
						req.sign = data.optString("sign");
						// The order IDs ride along as extData so onResume can read them back from
						// the WeChat response bundle.
						req.extData = orderArray.toString();
						// The app ID from the reply is registered before the request is sent.
						msgApi.registerApp(req.appId);
						msgApi.sendReq(req);
						break;
					default:
						T.showLong(getActivity(),
								json.optString("msg"));
						break;
					}

				} catch (Exception ex) {
					Log.e("error", ex);
					T.showShort(getActivity(), "系统繁忙");
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	@Override
	public void onResume() {
		// Nothing is reported unless a payment callback raised mClose since the last report.
		if (mClose) {
			// 支付结果只上报一次
			mClose = false;
			// The current user's pay type decides which stored result is read: payResult for
			// Alipay, bundle for WeChat and UnionPay.
			User user = App.getInstance().getUserService().getCurrentUser();
			try {

				// asyncAddPay gets the channel (0 Alipay, 1 WeChat, 2 UnionPay) and an outcome
				// code (3 success, 2 cancel, 1 failure); on cancel or failure the coupon of the
				// first order is also cleared.
				if (user.mPayType == Pay.AliPay) {
					// "9000" is success and "6001" is cancel; any other status counts as failure.
					if (payResult.getResultStatus().equals("9000")) {// 支付成功
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "0", "3");// 3成功
					} else if (TextUtils.equals(payResult.getResultStatus(),
							"6001")) {// 支付取消
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "0", "2");// 2取消
						delCoipon(orderArray.getString(0));
					} else {// 支付失败
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "0", "1");// 1失败
						delCoipon(orderArray.getString(0));
					}
				} else if (user.mPayType == Pay.WeiXin) {
					// WeChat error code 0 is success and -2 is cancel; any other code counts as
					// failure.
					int errcode = bundle.getInt("_wxapi_baseresp_errcode");
					String extData = bundle.getString("_wxapi_payresp_extdata");
					// The reported order list is rebuilt from the extData sent in asyncWeChatPay,
					// not taken from orderArray.
					JSONArray array = new JSONArray(extData);

					if (errcode == 0) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, array, "1", "3");// 3成功
					} else if (errcode == -2) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, array, "1", "2");// 2取消
						delCoipon(orderArray.getString(0));
					} else {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, array, "1", "1");// 1失败
						delCoipon(orderArray.getString(0));
					}
				} else if (user.mPayType == Pay.UnionPay) {// 银联支付
					// The result string is compared ignoring case; a value other than success,
					// fail or cancel reports nothing.
					String strResult = bundle.getString("pay_result");
					if (strResult.equalsIgnoreCase("success")) {// 支付成功
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "2", "3");// 3成功
					} else if (strResult.equalsIgnoreCase("fail")) {// 支付失败
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "2", "1");// 1失败
						delCoipon(orderArray.getString(0));
					} else if (strResult.equalsIgnoreCase("cancel")) {// 用户取消
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "2", "2");// 2取消
						delCoipon(orderArray.getString(0));
					}

				}
			} catch (Exception e) {
				Log.e("err", e);
			}
		}
		super.onResume();
	}

	/**
	 * 银联支付
	 * 
	 * @param orderid
	 */
	public void asyncUnionPay(final String orderid) {
		// Asks the server for a UnionPay transaction number (tn) and starts the UnionPay pay
		// activity with it; the result comes back through mUnionReceiver.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					final String url = "https://203.0.113.10:8080/hannong/pay/YL/YlPay.hoyip?behavior=getTn";

					User user = App.getInstance().getUserService()
							.getCurrentUser();
					String preferentialid = getCouponID();
					String weburl = HanNongSite
							.generateRequestUrl(
									url,
									new String[] { "orderid", orderid,
											"userid", user.mUserID, "tokenid",
											user.mTokenID, "preferentialid",
											preferentialid });
					result = HanNongSite.getInstance().httpRequest(weburl);
				} catch (Exception ex) {
					Log.e("error", ex);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {

					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					// The message is saved before the switch, so if a later step throws, the catch
					// can still show the server's text.
					mMessage = json.optString("msg");
					switch (status) {
					case 1:
						JSONObject data = json.optJSONObject("data");
						System.err.println(json);
						// Mode value passed through to UPPayAssistEx unchanged.
						String mode = "00";
						if (!TextUtils.isEmpty(data.optString("tn"))) {
							UPPayAssistEx.startPayByJAR(getActivity(),
									PayActivity.class, null, null,
									data.optString("tn"), mode);
						} else {
							T.showShort(getActivity(), "银联支付启动失败");
						}
						break;
					default:
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}

				} catch (Exception ex) {
					Log.e("error", ex);
					T.showShort(getActivity(), mMessage);
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	/**
	 * Footer row marker: it points to the order so the adapter can render totals and buttons for
	 * the same order as its header.
	 */
	static class TotalModel {

		/**
		 * Equals the view type getItemViewType returns for TotalModel rows.
		 */
		public static int mType = 2;
		public OrderModel model;
		public double mTotal = 0.00;

	}

	// 支付失败 删除优惠券
	public void delCoipon(final String orderid) {
		// Clears the coupon tied to an order after a failed or cancelled payment, then shows the
		// server message for status 1 or -1.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				User user = App.getInstance().getUserService().getCurrentUser();
				try {
					// The request always sends preferentialid "-1" with the order, user and token.
					final String url = "https://203.0.113.10:8080/hannong/order/orderr.hoyip?behavior=cleaUsrPre";
					String weburl = HanNongSite
							.generateRequestUrl(
									url,
									new String[] { "preferentialid", "-1",
											"orderid", orderid, "userid",
											user.mUserID, "tokenid",
											user.mTokenID });
					result = HanNongSite.getInstance().httpRequest(weburl);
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

					// Both outcomes show the server's message as a long toast; other statuses and
					// parse errors show nothing and are only logged.
					switch (status) {
					case -1: // 失败
					{
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}
					case 1: // 成功
					{
						
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}
					}
				} catch (JSONException e) {
					Log.e("", e);
				}
			}
		}.execute();
	}
}
