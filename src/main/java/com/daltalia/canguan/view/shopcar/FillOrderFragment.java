/*
 * Builds the order-confirmation screen for a shopping-cart checkout: a list whose header holds the
 * contact name, phone, address and a delivery window, followed by one section per store order with
 * its products and a per-store total. The order list arrives through the fragment arguments.
 * Restaurant contact details are requested from RestaurantService in init and filled in when that
 * service's property-change event fires. Picking a start or end time recomputes the price
 * multiplier in refreshDiscount, and the adapter reapplies it to every order whenever it rebuilds
 * its rows. Submitting validates the fields, posts all orders as JSON on a background task, and
 * routes to MainFragment or to login depending on the returned status.
 */
package com.daltalia.canguan.view.shopcar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.log.Log;
import com.daltalia.model.OrderModel;
import com.daltalia.model.ProductModel;
import com.daltalia.model.RestaurantModel;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.RestaurantService;
import com.daltalia.util.StringUtils;
import com.daltalia.util.T;
import com.daltalia.util.TxtUtil;
import com.daltalia.view.third.PinnedSectionListView;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FillOrderFragment extends BaseResFragment {
	
	private PinnedSectionListView mListView;
	private FillOrderAdapter mAdapter;

	private List<OrderModel> mOrderModels;
	// 填写订单的时间
	private TextView mBeginTime;
	private TextView mEndTime;
	// 填写订单的地址
	private TextView mTxtAddress;
	// 填写订单的总价格
	private TextView mPriceAll;
	// 填写订单的总种类
	private TextView mVarietyAll;
	private TextView mBtnPay;
	// 开始和结束的时间
	private String mBeginStr;
	private String mEndStr;
	private EditText mEditPhone;
	private EditText mEditName;
	private RestaurantModel mRestaurantModel;
	private String mPhone;
	private String mContract;
	private LinearLayout mStoreContainer;
	private View mProgressContainer;

	// 限时折扣,默认为1.1倍
	private String all_Discount = "1.1";

	/**
	 * Start values for the pickers, parsed from the tapped time text in loadPicker; min is set
	 * only when the minutes read "00" or "30", otherwise it keeps its previous value.
	 */
	private int hour;
	private int min;
	private TextView mTxtDiscount;
	/**
	 * Hour labels shown by the hour picker: 24 entries where index 0 is "07" and index 17 is "24",
	 * so a picker index maps to a label purely by position.
	 */
	private String[] hours = {"07","08","09","10","11","12","13","14","15","16","17",
							"18","19","20","21","22","23","24","01","02","03","04","05","06"};
	private String[] mins = {"00","30"};

	/**
	 * Wraps the whole list as the single element of another list so it can be stored under
	 * "pay_order"; init reads it back with get(0), so both sides must keep this one-element shape.
	 */
	public static FillOrderFragment getInstance(List<OrderModel> models) {
		FillOrderFragment fragment = new FillOrderFragment();
		ArrayList list = new ArrayList();
		list.add(models);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("pay_order", list);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_fill_order;
	}

	@Override
	protected void init() {
		super.init();
		mOrderModels = (List<OrderModel>) getArguments().getParcelableArrayList("pay_order").get(0);
		mProgressContainer=findViewById(R.id.progressContainer);

		// The progress view stays visible until the restaurant info event arrives in
		// propertyChange.
		mProgressContainer.setVisibility(View.VISIBLE);
		mPriceAll = (TextView) findViewById(R.id.txtPriceAll);
		mVarietyAll = (TextView) findViewById(R.id.txtVarietyAll);
		mListView = (PinnedSectionListView) findViewById(R.id.listView);
		// Must run before the adapter is set: it adds the list header and assigns the header views
		// that loadResInfo and refreshDiscount use.
		initHeaderView();
		mListView.setAdapter(mAdapter = new FillOrderAdapter());
		// 提交订单
		mBtnPay = (TextView) findViewById(R.id.btnPay);
		mBtnPay.setOnClickListener(this);
		// The request is asynchronous; its result comes back through propertyChange, which depends
		// on the listener added in registerListener.
		App.getInstance().getService("Restaurant_Service", RestaurantService.class)
				.asycGetNowUserResInfo();

	}

	@Override
	protected void registerListener() {
		super.registerListener();
		App.getInstance().getService("Restaurant_Service", RestaurantService.class)
				.addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters so the service stops calling back into a fragment whose views are gone.
		App.getInstance().getService("Restaurant_Service", RestaurantService.class)
				.removePropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if ("GetNowRestaurantInfoSuccess".equalsIgnoreCase(event.getPropertyName())) {
			// The model is read from the data cache under "BaseInfo" rather than from the event;
			// if it is null, loadResInfo leaves the header fields as they were.
			mRestaurantModel = (RestaurantModel) App.getInstance().getDataCacheService()
					.get("BaseInfo");
			loadResInfo(mRestaurantModel);
			mAdapter.notifyDataSetChanged();
			mProgressContainer.setVisibility(View.GONE);

		}
	}
	private void loadResInfo(RestaurantModel model) {
		if (model != null) {
			mEditName.setText(model.mContract);
			mEditPhone.setText(model.mPhone);
			mTxtAddress.setText(model.mAddress);
		}
	}

	public void initHeaderView() {
		View mHeadView = getActivity().getLayoutInflater().inflate(
				R.layout.fill_order_header, null);
		mEditPhone = (EditText) mHeadView.findViewById(R.id.txtPhone);
		mEditName = (EditText) mHeadView.findViewById(R.id.txtName);
		mTxtAddress = (TextView) mHeadView.findViewById(R.id.txtAddress);
		
		mTxtDiscount= (TextView) mHeadView.findViewById(R.id.discount);
		
		mBeginTime = (TextView) mHeadView.findViewById(R.id.beginTime);
		mEndTime = (TextView) mHeadView.findViewById(R.id.endTime);
		mBeginTime.setOnClickListener(this);
		mEndTime.setOnClickListener(this);
		mBeginTime.setText("07:00");
		mEndTime.setText("08:00");
		mListView.addHeaderView(mHeadView);
		// mAdapter is still null at this point, which is why refreshDiscount checks it before
		// notifying.
		refreshDiscount();
	}

	/**
	 * 刷新折扣
	 */
	public void refreshDiscount() {
		mBeginStr=mBeginTime.getText().toString();
		mEndStr=mEndTime.getText().toString();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		// The difference is divided by 60 twice and then compared with 1, the bound behind the
		// "over 1 hour" message; 07:00 to 08:00 passes and 07:00 to 08:30 is rejected.
		float diff=StringUtils.calHmDiff(mBeginStr, mEndStr);	
		diff=diff/60/60;
		// These branches only warn; all_Discount and the label are changed only when the window
		// passes the check below.
		if (diff<0) {
			T.showShort(getActivity(), "起始时间超过结束时间");
		}else if (diff==0) {
			T.showShort(getActivity(), "时间不能相同");
		}else if (diff>1) {
			T.showShort(getActivity(), "时间间隔超过1小时");
		}
		if (diff>0&&diff<=1) {
			float beginDiff7 = StringUtils.calHmDiff("07:00", mBeginStr);
			float endDiff10 = StringUtils.calHmDiff(mEndStr, "11:00");
			float beginDiff11= StringUtils.calHmDiff("11:00", mBeginStr);
			float endDiff13 = StringUtils.calHmDiff(mEndStr, "13:00");
			float beginDiff13= StringUtils.calHmDiff("13:00", mBeginStr);
			float endDiff16 = StringUtils.calHmDiff(mEndStr, "16:00");
			float beginDiff16= StringUtils.calHmDiff("16:00", mBeginStr);
			float endDiff6 = StringUtils.calHmDiff(mEndStr, "06:00");
			// calHmDiff(a, b) is positive when b is later than a, so each pair tests that the
			// window lies inside a band: 14:00–15:00 makes beginDiff13 and endDiff16 non-negative
			// and gets 0.9, while 11:30–12:30 falls through to 1.0.
			if (beginDiff7>=0&&endDiff10>=0) {
				//一旦时间介于七点到十一点,设置时间为平时状态
				all_Discount = "1.0";
				
			}else if (endDiff16>=0&&beginDiff13>=0) {
				//一旦时间介于十三点到十六点,设置时间为闲时状态
				all_Discount = "0.9";
				
			}else {
				//否则归为平时
				all_Discount = "1.0";
				
			}
			// Only the two values assigned just above can reach here, so the label always matches
			// all_Discount after a valid window.
			if (all_Discount.equals("1.0")) {
				mTxtDiscount.setText("平时"+all_Discount+"倍");
			}else if (all_Discount.equals("0.9")) {
				mTxtDiscount.setText("闲时"+all_Discount+"倍");
			}
			if (mAdapter!=null) {				
				// Rebuilding the rows makes getItems recompute every order's prices with the new
				// multiplier.
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.beginTime:
			loadPicker(0,mBeginTime);
			break;
		case R.id.endTime:
			loadPicker(1,mEndTime);
			break;
		case R.id.btnPay:
			asyncCreatOrder();
			break;
		default:
			break;
		}
	}
	public void loadPicker(int type, final TextView textView) {
		String time=textView.getText().toString();
		// Expects HH:mm text, the form written by initHeaderView and by this method's dialog.
		hour = Integer.parseInt(time.split(":")[0]);
		if (time.split(":")[1].equals("00")) {
			min = 0;
		}else if (time.split(":")[1].equals("30")) {
			min = 30;
		}
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(30, 15, 30, 15);
		layout.setLayoutParams(params);
		final NumberPicker picker1 = new NumberPicker(getActivity());
		picker1.setMinValue(0);
		picker1.setMaxValue(hours.length-1);
		// Index n shows hours[n]; the next line maps an hour back to its index: hour 7 gives 0
		// ("07"), hour 24 gives 17 ("24"), and hour 1 gives (1-7+24)%24 = 18 ("01").
		picker1.setDisplayedValues(hours);
		// 小时列表从07开始,过了24点接着01
		picker1.setValue((hour-7+24)%24);
		TextView textView1 = new TextView(getActivity());
		textView1.setText(":");
		textView1.setPadding(10, 0, 10, 0);
		textView1.setTextSize(20);
		textView1.setTextColor(getActivity().getResources().getColor(R.color.head_green));
		layout.addView(picker1);
		layout.addView(textView1);
		final NumberPicker picker2 = new NumberPicker(getActivity());
		picker2.setMinValue(0);
		picker2.setMaxValue(1);
		picker2.setDisplayedValues(mins);
		picker2.setValue(min);
		layout.addView(picker2);

		new AlertDialog.Builder(getActivity())
				.setTitle("选择日期")
				.setView(layout)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int h=picker1.getValue();
								int m=picker2.getValue();
								// Each picker index is turned back into its label, so the chosen
								// time is stored in the same HH:mm text that loadPicker and
								// refreshDiscount parse.
								String hourStr=picker1.getDisplayedValues()[h];
								String minStr=picker2.getDisplayedValues()[m];
								textView.setText(hourStr+":"+minStr);
								refreshDiscount();
							}
						}).show();
	}

	// 提交
	public void asyncCreatOrder() {
		mPhone = mEditPhone.getText().toString();
		mContract = mEditName.getText().toString();
		if (TextUtils.isEmpty(mPhone)) {
			mEditPhone.setError("手机号不能为空");
			return;
		}else {
			// matches() requires the whole string to fit, so the phone must be exactly 11 digits
			// starting with 1.
			if (!mPhone.matches("^1\\d{10}")) {
				mEditPhone.setError("请输入正确的手机号");
				return;
			}
		}
		if (TextUtils.isEmpty(mContract)) {
			mEditName.setError("收货人不能为空");
			return;
		}
		// The window is checked again with the same rules as refreshDiscount, but here an invalid
		// window stops the submission.
		mBeginStr=mBeginTime.getText().toString();
		mEndStr=mEndTime.getText().toString();
		
		float diff=StringUtils.calHmDiff(mBeginStr, mEndStr);	
		diff=diff/60/60;
		if (diff<0) {
			T.showShort(getActivity(), "起始时间超过结束时间");
			return;
		}else if (diff==0) {
			T.showShort(getActivity(), "时间不能相同");
			return;
		}else if (diff>1) {
			T.showShort(getActivity(), "时间间隔超过1小时");
			return;
		}
		// Both times are joined to this date and reformatted as yyyy-MM-dd HH:mm:ss; if parsing
		// fails, the error is only logged and the plain HH:mm strings are sent.
		String date=StringUtils.getDataTime("yyyy-MM-dd", 1);
		// 24:00 is parsed with its date, so it falls on the next day's 00:00
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat format2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			mBeginStr=format2.format(format.parse(date+" "+mBeginStr));
			mEndStr=format2.format(format.parse(date+" "+mEndStr));
		} catch (Exception e) {
			Log.e("err", e);
		}
		
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Shown while the request runs; onPostExecute hides it again in its finally block.
				mProgressContainer.setVisibility(View.VISIBLE);
			};

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					JSONArray array = new JSONArray();
					// Reads mCusprice, mTotalPrice, mProductCount and mTotal, which getItems
					// writes whenever the adapter rebuilds its rows, so they reflect the
					// multiplier last shown on screen.
					for (OrderModel orderModel : mOrderModels) {
						JSONObject obj = new JSONObject();
						obj.put("storeid", orderModel.mStoreModel.mStoreId);
						obj.put("orignalprice", orderModel.mTotalPrice);
						obj.put("cusprice", orderModel.mCusprice);
						obj.put("variety", orderModel.mProductCount+ "");
						obj.put("counts", orderModel.mTotal + "");

						JSONArray merchance = new JSONArray();

						for (ProductModel productModel : orderModel.mProductModels) {
							JSONObject obj2 = new JSONObject();
							obj2.put("tmerid", productModel.mTmerID);
							obj2.put("merchanceid", productModel.mProductId);
							obj2.put("nums", productModel.mProductNum);
							merchance.put(obj2);
						}

						obj.put("merchance", merchance);
						array.put(obj);
					}
					User user = App.getInstance().getUserService().getCurrentUser();
					// Parameter names and values alternate in one flat array for
					// generateRequestUrl; text values are URL-encoded, while the phone has already
					// passed the digits-only check.
					String[] _params = new String[] {
							"preferentialid",
							"-1",
							"delievestart",
							URLEncoder.encode(mBeginStr, "utf-8"),
							"delieveend",
							URLEncoder.encode(mEndStr, "utf-8"),
							"contract",
							URLEncoder.encode(mContract, "utf-8"),
							"phone",
							mPhone,
							"discount",
							all_Discount,
							"ordertype",
							String.valueOf(2),
							"orderjson",
							URLEncoder.encode(array.toString(), "utf-8"),
							"userid",
							user.mUserID ,
							"tokenid",
							user.mTokenID,

					};
					String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/hannong/order/shopcar.hoyip?behavior=CreOrders", _params);
					result = HanNongSite.getInstance().httpRequest(url);
					return result;

				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
				}
				// After an exception the empty string is returned; parsing it in onPostExecute
				// throws, so the user sees the busy message and the progress view is still hidden.
				return result;
			}




			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					// Status 1 and -1 both close this screen and switch MainFragment to page 3 or
					// 2 respectively before refreshing it; -991 opens login; any other status only
					// shows the server's message.
					switch (status) {
					case 1:
						//订单提交成功
						T.showShort(getActivity(), json.optString("msg"));
						getFragmentManager().popBackStack();
						MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
						if (null!=fragment) {
							fragment.pagerChange(3);
							fragment.refresh();
						}
						break;

					case -1:
						T.showShort(getActivity(), json.optString("msg"));
						getFragmentManager().popBackStack();
						MainFragment fragment_2 = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
						if (null!=fragment_2) {
							fragment_2.pagerChange(2);
							fragment_2.refresh();
						}
						break;
					case -991:
						T.showShort(getActivity(), json.optString("msg"));
						// App.IsOpenLogin is set after the first jump, so several -991 responses
						// open only one login screen.
						if (!App.IsOpenLogin) {
							backStackBottom();
							jumpTo(new LoginFragment());
							App.IsOpenLogin = true ;
						}
						break;
					default:
						T.showShort(getActivity(), json.optString("msg"));
						break;
					}
				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
					return;
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	/**
	 * Shows the orders as one flat row list with four row kinds, chosen by the class of each item,
	 * and recomputes the totals on every access.
	 */
	public class FillOrderAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		LayoutInflater mInflater;

		{
			mInflater = getActivity().getLayoutInflater();
		}

		public List<OrderModel> getModels() {
			return mOrderModels;
		}

		/**
		 * Flattens each order into the order itself, its products, a TotalModel and an
		 * empty-string spacer; two orders with three and one products give 6 + 4 = 10 rows. It
		 * also writes prices, variety and weight back onto each OrderModel, which the header rows
		 * and the submit request read.
		 */
		public List<Object> getItems() {
			List<OrderModel> models = getModels();
			List<Object> objects = new ArrayList<Object>();
			if (models != null) {
				for (OrderModel model : models) {
					objects.add(model);
					double totalprice = 0;
					double originalprice = 0;
					int total = 0;
					int variety = 0;
					TotalModel totalModel = new TotalModel();
					for (ProductModel product : model.mProductModels) {
						objects.add(product);
						// 只统计选中的商品
						if (product.mCheckFlag) {
							
							// Special items add their sale price to the subtotal and others their
							// regular price; any other mIsspecal value adds nothing to the
							// subtotal but still counts toward the original price. Example: two
							// units at 10 with sale price 8 and multiplier 0.9 give subtotal 16,
							// mCusprice 14.40 and mTotalPrice 20.00.
							if (1 == product.mIsspecal) {
								// 是特价
								totalprice = totalprice + Double.parseDouble(product.mProductSlaePrice) * product.mProductNum;
							}else if (product.mIsspecal == 0) {
								// 不是特价
								totalprice = totalprice + Double.parseDouble(product.mProductPrice) * product.mProductNum;
							}
							originalprice += Double.parseDouble(product.mProductPrice) * product.mProductNum;
							variety++;
							total += product.mProductNum;
						}
					}
					// 折后金额
					model.mCusprice = String.format(Locale.ROOT, "%.2f", Double.parseDouble(all_Discount) * totalprice);
					
					// 原金额
					model.mTotalPrice = String.format(Locale.ROOT, "%.2f", originalprice);
					// 总种类
					model.mProductCount = variety;
					// 总质量
					model.mTotal = total;

					// The summary row gets the same multiplied subtotal as mCusprice, but
					// unrounded; StringUtils.getPrice formats it when shown.
					totalModel.mDiscount = all_Discount ;
					totalModel.mPrice = Double.parseDouble(all_Discount) * totalprice;
					totalModel.mTotal = total;
					totalModel.mVariety = variety;
					objects.add(totalModel);
					
					// Spacer row: a String is none of the model classes, so getItemViewType gives
					// it type 3.
					String footmodel = "";
					objects.add(footmodel);
				}
			}

			return objects;
		}

		@Override
		public Object getItem(int position) {
			// getItems never returns null, and each call rebuilds the whole row list and
			// recomputes all totals.
			return getItems() != null ? getItems().get(position) : null;
		}

		@Override
		public int getCount() {
			return getItems() != null ? getItems().size() : 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// No view type is pinned, so PinnedSectionListView keeps no section header stuck at
			// the top.
			return false;
		}

		@Override
		public int getViewTypeCount() {
			// Must stay equal to the number of distinct values getItemViewType can return, 0 to 3.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof OrderModel ? 0
					: getItem(position) instanceof ProductModel ? 1 : 
						getItem(position) instanceof TotalModel? 2 : 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			SectionHolder section = null;
			ItemHolder item = null;
			FootHolder foot = null;
			// ListView recycles views per view type, so a convertView here was created for the
			// same type and carries its matching holder.
			int type = getItemViewType(position);

			switch (type) {
			case 0:
				if (convertView == null) {
					view = mInflater.inflate(R.layout.order_header, null);
					section = new SectionHolder();
					view.findViewById(R.id.imgRight).setVisibility(View.INVISIBLE);

					section.name = (TextView) view
							.findViewById(R.id.txtDistributorName);

					view.setTag(section);

				} else {
					view = convertView;
					if (view.getTag() instanceof SectionHolder) {
						section = (SectionHolder) view.getTag();
					}
				}
				break;

			case 1:
				if (convertView == null) {
					view = mInflater.inflate(R.layout.order_item, null);
					item = new ItemHolder();
					item.img = (ImageView) view.findViewById(R.id.image);
					item.mLogoSpecial = (ImageView) view.findViewById(R.id.imgSpecial);
					item.name = (TextView) view.findViewById(R.id.txtItemName);
					item.price1 = (TextView) view.findViewById(R.id.txtPrice1);
					item.price2 = (TextView) view.findViewById(R.id.txtPrice2);
					item.pricename = (TextView) view
							.findViewById(R.id.priceName);
					item.num = (TextView) view.findViewById(R.id.txtNum);
					item.img.setOnClickListener(FillOrderFragment.this);

					view.setTag(item);
				} else {
					view = convertView;
					if (view.getTag() instanceof ItemHolder) {
						item = (ItemHolder) view.getTag();
					}
				}
				break;

			case 2:
				if (convertView == null) {
					view = mInflater.inflate(R.layout.fill_order_footer, null);
					foot = new FootHolder();
					foot.variety = (TextView) view.findViewById(R.id.txtVariety);
					foot.total = (TextView) view.findViewById(R.id.txtTotal);
					foot.price = (TextView) view.findViewById(R.id.txtTotalPrice);
					foot.discount = (TextView) view.findViewById(R.id.discount);
					foot.layout_fill_order = (LinearLayout) view.findViewById(R.id.layout_fill_order);
					foot.layout_order_delite = (LinearLayout) view.findViewById(R.id.layout_order_delite);
					view.setTag(foot);
				} else {
					view = convertView;
					if (view.getTag() instanceof FootHolder) {
						foot = (FootHolder) view.getTag();
					}
				}
				break;
				
			case 3:
				if (convertView == null) {
					view = mInflater.inflate(R.layout.empty_layout, null);
				}else {
					view=convertView;
				}
				break;
			}

			Object model = getItems().get(position);
			if (model != null) {
				switch (type) {
				// 店铺类别
				case 0: {
					OrderModel mOrderModel = (OrderModel) model;
					section.name.setText(mOrderModel.mStoreModel.mStoreName);
					double price = 0;
					int variety = 0;
					// Each store header sums mCusprice over all orders, which getItems has just
					// written, and updates the fragment's summary bar with the grand total and
					// variety count.
					for (OrderModel orderModel : mOrderModels) {
						price = price + Double.parseDouble(orderModel.mCusprice);
						variety += orderModel.mProductCount;
					}
					mPriceAll.setText("￥"+StringUtils.getPrice(price));
					mVarietyAll.setText(variety+"种");
					break;
				}
				

				// 产品的类别
				case 1: {

					ProductModel productModel = (ProductModel) model;

					item.name.setText(productModel.mProductName);
					item.num.setText("x" + productModel.mProductNum);
					App.getInstance().getImageLoaderService()
							.load(item.img, productModel.mProductUrl);

					// Follows the same pricing branches as getItems: specials show the sale price
					// with the struck-through original, other items show only the regular price.
					if (1 == productModel.mIsspecal) {
						//是特价
						String originalprice = StringUtils.getPrice(productModel.mProductSlaePrice);
						item.pricename.setText(TxtUtil.addColorSpan(
								getResources().getColor(R.color.red), "特价:"));
						item.price1.setText("￥" + originalprice);
						item.price2.setText(TxtUtil.addStrikeSpan("原价:￥"
								+ StringUtils.getPrice(productModel.mProductPrice)));
						item.price2.setVisibility(View.VISIBLE);
						
						item.mLogoSpecial.setVisibility(View.VISIBLE);

					} else if (productModel.mIsspecal ==0){
						//不是特价 
						item.pricename.setText("单价:");
						item.price1.setText(TextUtils.concat("￥",
								TxtUtil.addColorSpan(
										getResources().getColor(R.color.red),
										StringUtils.getPrice(productModel.mProductPrice))));
						item.price2.setVisibility(View.GONE);
						item.mLogoSpecial.setVisibility(View.GONE);
					}
					break;
				}
				
				case 2:{
					// Both of these layouts in the footer are hidden on this screen, leaving only
					// the totals visible.
					foot.layout_fill_order.setVisibility(View.GONE);
					foot.layout_order_delite.setVisibility(View.GONE);
					TotalModel totalModel = (TotalModel) model;
					foot.price.setText("￥"+StringUtils.getPrice(totalModel.mPrice));
					foot.total.setText(totalModel.mTotal+"斤");
					foot.variety.setText(totalModel.mVariety+"种");
					foot.discount.setText(totalModel.mDiscount+"倍");
					break;
				}
				}

			}

			return view;
		}
	}

	class SectionHolder {
		TextView name;
		OrderModel model;
	}

	class ItemHolder {
		ImageView img;
		ImageView mLogoSpecial;
		TextView name;
		TextView num;
		TextView price1;
		TextView price2;
		TextView pricename;
	}
	
	class FootHolder{
		TextView price;
		TextView total;
		TextView variety;
		TextView discount;
		LinearLayout layout_fill_order;
		LinearLayout layout_order_delite;
	}
	/**
	 * Per-store summary row built in getItems and displayed by view type 2.
	 */
	static class TotalModel{
		// 总金额
		public double mPrice =0;
		// 总重量
		public int mTotal = 0 ;
		// 总种类
		public int mVariety = 0;
		/**
		 * Replaced with all_Discount in getItems before it is displayed.
		 */
		public String mDiscount = 0 +"";
		
	}

}
