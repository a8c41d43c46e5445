/*
 * Shows one order's details, lets the user pay for it, confirm receipt, rate it or add its
 * products back to the cart. init requests the order from OrderService, and propertyChange
 * receives the results in a fixed chain: the order header first, which triggers the store-info and
 * product-list requests, then the product list, which renders the screen through loadOrderDetail.
 * The confirm button either posts a state change or starts one of three payment flows, chosen by
 * the current user's mPayType. Each flow leaves its result in payResult or bundle and sets mClose.
 * onResume then reports that result with asyncAddPay, whose completion event reloads or leaves the
 * screen.
 */
package com.daltalia.canguan.view.sign;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.pay.Pay;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.shopcar.ShopCarFragment;
import com.daltalia.log.Log;
import com.daltalia.model.OrderDeliteModel;
import com.daltalia.model.ProductModel;
import com.daltalia.model.StoreModel;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.OrderService;
import com.daltalia.util.PayResult;
import com.daltalia.util.StringUtils;
import com.daltalia.util.T;
import com.daltalia.util.TxtUtil;
import com.daltalia.view.ShowProductImgFragment;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are written by propertyChange or the payment callbacks and read later on the main
 * thread, so their values depend on which server replies have already arrived.
 */
public class SignDetailsFragment extends BaseResFragment {
	
	// controls
	private LinearLayout layoutMerchandise;
	private RelativeLayout layoutOrderDetail,layoutDelivery,layoutSince,layoutOrderTime;
	private TextView btnConfirm, btnEvaluation,btnBuy, txtVariety, txtTotal,
			txtTotalPrice, txtDeliveryTime, txtDiscount;
	/**
	 * mDeliteModel is the order header from the "Pro_OrderDelite" event. mData is created empty in
	 * init and only collects the product list used for rendering and for re-adding to the cart.
	 */
	private OrderDeliteModel mDeliteModel, mData;
	/**
	 * Order state from the header. loadOrderDetail shows buttons for 0, 2, 4 and 5, and onClick
	 * treats 0 and 2 as payable or confirmable and 5 as not rateable.
	 */
	private int mOrderType = 0 ;
	/**
	 * Delivery method from the header, 2 for delivery and 1 for self-pickup per the branch labels
	 * in onClick. It is also sent as the cart's ordertype in asyncAddShopCar.
	 */
	private int mDelivery = 0;
	/**
	 * Raw strings from the header. mDiscount is parsed as a double and the times with the pattern
	 * yyyy-MM-dd HH:mm:ss, but only for delivery orders.
	 */
	private String mDiscount, mBeginTime, mEndTime;
	private ImageView imgSpecial,imgPhone,imgProduct;
	private TextView txtProductName,txtPriceName,txtProductPrice,txtProductPrice2,txtProductNum;
	private String mOrderid = "";
	private View progressContainer;
	private StoreModel mStoreModel;
	private TextView txtCallPhone,txtInformationCancel,txtStoreName, txtPeddlerName,txtPeddlerPhone,txtPeddlerAdress;

	/**
	 * Store-information dialog built by dialogCreate and dismissed by its cancel text.
	 */
	private AlertDialog mDialog;
	/**
	 * Empty until the order header arrives; passed to the evaluation screen and to the store-info
	 * request.
	 */
	private String mStoreID = "";
	/**
	 * A one-element JSON array holding mOrderid, built when confirm starts a payment. It is reused
	 * as WeChat's extData and as the order list that onResume reports with asyncAddPay, so it
	 * stays null until confirm has been pressed.
	 */
	private JSONArray orderArray;
	/**
	 * Result of the last Alipay call, set on the main thread just before mClose.
	 */
	private PayResult payResult;
	/**
	 * Extras bundle from the WeChat or UnionPay result broadcast, read by onResume.
	 */
	private Bundle bundle;
	private JSONArray mOrderjson = new JSONArray();
	/**
	 * mClose marks a payment result waiting to be reported by onResume. mDateChance records that
	 * the order changed and is sent with the "Details" broadcast when the view is destroyed. Both
	 * start false.
	 */
	private boolean mClose,mDateChance = false;
	/**
	 * Reassigned for every product row, so after rendering they refer to the last row only.
	 */
	private RelativeLayout numChangeContainer ,numContainer;
	
	/**
	 * Stores the id under "orderid", the key init reads back, so the id survives fragment
	 * re-creation through the arguments bundle.
	 */
	public static SignDetailsFragment newInstance(String orderid) {

		SignDetailsFragment fragment = new SignDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("orderid", orderid);
		fragment.setArguments(bundle);
		return fragment;

	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_order_details;
	}

	@Override
	protected void init() {
		super.init();
		// 获取参数
		mOrderid = getArguments().getString("orderid");
		// 初始化组件
		btnBuy = ((TextView) findViewById(R.id.buy_btn));
		btnConfirm = ((TextView) findViewById(R.id.confirm_btn));
		btnEvaluation = ((TextView) findViewById(R.id.evaluation_btn));
		txtVariety = ((TextView) findViewById(R.id.txtVariety));
		txtTotal = ((TextView) findViewById(R.id.txtTotal));
		txtTotalPrice = ((TextView) findViewById(R.id.txtTotalPrice));
		txtDeliveryTime = ((TextView) findViewById(R.id.txtDeliveryTime));
		txtDiscount = ((TextView) findViewById(R.id.txtDiscount));
		layoutMerchandise = ((LinearLayout) findViewById(R.id.merchandise));
		layoutOrderDetail = (RelativeLayout) findViewById(R.id.layoutOrderDetail);
		layoutDelivery = (RelativeLayout) findViewById(R.id.layoutDelivery);
		layoutSince = (RelativeLayout) findViewById(R.id.layoutSince);
		imgPhone = (ImageView) findViewById(R.id.phone);
		progressContainer = findViewById(R.id.progressContainer);
		layoutOrderTime = (RelativeLayout) findViewById(R.id.layoutOrderTime);
		layoutOrderTime.setVisibility(View.GONE);
		
		// 异步获取数据
		App.getInstance().getService("Order_Service", OrderService.class).asyncGetOrder(this, mOrderid);
		
		// Only the spinner is visible until the product list arrives and loadOrderDetail decides
		// which sections to show.
		progressContainer.setVisibility(View.VISIBLE);
		layoutOrderDetail.setVisibility(View.GONE);
		layoutDelivery.setVisibility(View.GONE);
		layoutSince.setVisibility(View.GONE);

		// Empty holder whose product list propertyChange refills on each "Order_MrList_Success".
		mData = new OrderDeliteModel();
		// The payment apps report back through these local broadcasts. Registration here is paired
		// with the unregister calls in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWeiXinReceiver,new IntentFilter("Action_WeixinPay"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUnionReceiver,new IntentFilter("Action_UnionPay"));
	}

	@Override
	protected void registerListener() {
		// Product images and the dialog's two texts get their listeners where they are created.
		// All clicks land in onClick.
		super.registerListener();
		btnConfirm.setOnClickListener(this);
		btnEvaluation.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
		imgPhone.setOnClickListener(this);
	}

	@Override
	public void onDestroyView() {
		// Unregistering the receivers and the property listener stops later payment or server
		// replies from touching views that no longer exist.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWeiXinReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUnionReceiver);
		App.getInstance().getService("Order_Service", OrderService.class).removePropertyChangeListener(this);
	 
	    // Tells a listening screen whether this order changed while it was open, so it can
	    // refresh.
	    Intent intent = new Intent("Details");
	    intent.putExtra("DataChance", mDateChance);
	    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The tag holds the product image URL that loadOrderDetail set on each row's image.
		case R.id.image:
			jumpTo(ShowProductImgFragment.create((String) v.getTag()));
			break;
		case R.id.phone:
			// The store model comes from "GetStoreInfo", so taps before that reply do nothing.
			if (mStoreModel != null) { // 店铺信息未返回前不弹出
				dialogCreate();
			}
			break;
		case R.id.confirm_btn:
			// A type 2 order is confirmed by posting state "4". A type 0 order instead starts a
			// payment. Other types do nothing here.
			if (mOrderType == 2) {
				upOrState(mOrderid,"4");
			} else {
				if (mOrderType == 0 && mDelivery == 2) { // 配送
					// The order is sent as a URL-encoded JSON array. For id A1, ["A1"] becomes
					// %5B%22A1%22%5D.
					orderArray = new JSONArray();
					orderArray.put(mOrderid);
					String o = "";
					try {
						o = URLEncoder.encode(orderArray.toString(), "utf-8");
					} catch (Exception e) {
						Log.e("err", e);
					}
					User user = App.getInstance().getUserService().getCurrentUser();
					// The payment channel comes from the user's stored mPayType. A value matching
					// none of the three cases starts no payment.
					switch (user.mPayType) {
					case Pay.AliPay:
						asyncAliPay(o);
						break;
					case Pay.WeiXin:
						asyncWeChatPay(o);
						break;
					case Pay.UnionPay:
						asyncUnionPay(o);
						break;
					}
				} else if (mOrderType == 0 && mDelivery == 1) { // 自提
					orderArray = new JSONArray();
					orderArray.put(mOrderid);
					String o = "";
					try {
						o = URLEncoder.encode(orderArray.toString(), "utf-8");
					} catch (Exception e) {
						Log.e("err", e);
					}
					User user = App.getInstance().getUserService().getCurrentUser();
					switch (user.mPayType) {
					case Pay.AliPay:
						asyncAliPay(o);
						break;
					case Pay.WeiXin:
						asyncWeChatPay(o);
						break;
					case Pay.UnionPay:
						asyncUnionPay(o);
						break;
					}
				}
			}
			break;
		case R.id.buy_btn:
			// The delivery method doubles as the cart order type, for example 2 becomes "2".
			asyncAddShopCar(""+mDelivery);
			break;
		case R.id.evaluation_btn:
			// A type 5 order returns here without reaching super.onClick. Every other type opens
			// the evaluation screen and falls through to the base handler.
			if (mOrderType!=5) {
				jumpTo(SignEvaluationFragment.newInstance(mStoreID, mDelivery, mOrderid));
				break;
			}
			return;
		case R.id.txtCallPhone:
			callPhone();
			break;
		case R.id.txtInformationCancel:
			if (mDialog!=null) {
				mDialog.dismiss();
			}
			break;
		}
		// Reached by every click except the evaluation button on a type 5 order.
		super.onClick(v);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// Event names are compared ignoring case. The header event starts the two follow-up
		// requests, so the product list, and with it rendering, always comes after mDeliteModel is
		// set.
		if (event.getPropertyName().equalsIgnoreCase("Pro_OrderDelite")) {
			mDeliteModel = (OrderDeliteModel) event.getNewValue();
			mOrderType = mDeliteModel.mOrderType;
			mStoreID = mDeliteModel.mStoreID;
			mDelivery = mDeliteModel.mDeliveryMethods;
			mDiscount = mDeliteModel.mReservationDiscount;
			mBeginTime = mDeliteModel.mBeginTime;
			mEndTime = mDeliteModel.mEndTime;
			
			App.getInstance().getService("Order_Service", OrderService.class).asycGetStoreInfo(this, mStoreID);
			App.getInstance().getService("Order_Service", OrderService.class).asyncGetOrderMrList(this, mOrderid);
		}else if (event.getPropertyName().equalsIgnoreCase("GetStoreInfo")) {
			mStoreModel = (StoreModel) event.getNewValue();
		}else if (event.getPropertyName().equalsIgnoreCase("Order_MrList_Success")) {
			// Clearing before adding keeps a reload from duplicating products.
			mData.mListProductModel.clear();
			mData.mListProductModel.addAll((List<ProductModel>) event.getNewValue());
			loadOrderDetail(mData);
			// The spinner stays until the product list arrives, even if the store info is still
			// pending.
			progressContainer.setVisibility(View.GONE);
		}else if (event.getPropertyName().equalsIgnoreCase("Pro_AddPay_Order")) {
			// Sent after asyncAddPay completes. Delivery orders leave the screen, while others
			// reload the order, which reruns the whole chain and re-renders the new state.
			if (mDelivery ==2) {
				handleBack();
			}else {
				App.getInstance().getService("Order_Service", OrderService.class).asyncGetOrder(this, mOrderid);
			}
			mDateChance = true;
		}
	}
	
	private void loadOrderDetail(OrderDeliteModel data) {
		// A null model renders nothing. States other than 0, 2, 4 and 5 skip setGone and leave the
		// buttons as they were.
		if (data != null) {
			switch (mOrderType) {
			case 0:
				setGone();
				btnConfirm.setVisibility(View.VISIBLE);
				// Delivery orders are paid on receipt, so the label combines both actions.
				// Self-pickup orders only pay.
				if (mDelivery==2) {
					btnConfirm.setText("确认收货并付款");
				}else if (mDelivery==1) {
					btnConfirm.setText("付款");
				}
				break;
			case 2:
				setGone();
				btnConfirm.setVisibility(View.VISIBLE);
				btnConfirm.setText("确认收货");
				break;
			case 4:
				setGone();
				btnBuy.setVisibility(View.VISIBLE);
				btnEvaluation.setVisibility(View.VISIBLE);
				break;
			case 5:
				setGone();
				btnBuy.setVisibility(View.VISIBLE);
				btnEvaluation.setVisibility(View.VISIBLE);
				// State 5 keeps the evaluation button visible but greyed. onClick is what blocks
				// it.
				btnEvaluation.setBackgroundColor(Color.LTGRAY);
				break;
			}

			// Summary line, for example three products give "3种", with the order's total weight
			// and formatted total price.
			txtVariety.setText(data.mListProductModel.size() + "种");
			txtTotal.setText(mDeliteModel.mTotal + "斤");
			// A price that getPrice cannot format leaves the previous text and is only logged.
			try {
				txtTotalPrice.setText("￥"+StringUtils.getPrice(mDeliteModel.mTotalPrice));
			} catch (Exception e) {
				Log.e(getClass().getName(), e);
			}
			if (mDelivery == 2) {
				layoutDelivery.setVisibility(View.VISIBLE);
				// Formats the discount multiplier to one decimal: "0.9" shows as "0.9倍" and "1" as
				// "1.0倍".
				txtDiscount.setText(new DecimalFormat("0.0").format(Double
						.parseDouble(mDiscount))
						+ "倍");
				// Only the clock part of the delivery window is shown: begin and end times ending
				// 08:30:00 and 10:00:00 display as 08:30-10:00. A parse failure leaves the text
				// unchanged.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
				try {
					Date date = format.parse(mBeginTime);
					Date date2 = format.parse(mEndTime);
					txtDeliveryTime.setText(format2.format(date) + "-"
							+ format2.format(date2));
				} catch (ParseException e) {
					Log.e("err", e);
				}
			} else {
				layoutSince.setVisibility(View.VISIBLE);
			}
			// Old rows are removed so a reload after payment does not stack a second copy of the
			// list.
			layoutMerchandise.removeAllViews();
			List<ProductModel> list = data.mListProductModel;
			for (int i = 0; i < list.size(); i++) {
				// Each product gets its own inflated row. The editable quantity controls are
				// hidden and the read-only count is shown.
				View view = LayoutInflater.from(App.getInstance().getContext())
						.inflate(R.layout.order_item, null);
				imgProduct = (ImageView) view.findViewById(R.id.image);
				this.numChangeContainer  = (RelativeLayout) view.findViewById(R.id.numChangeContainer);
				this.numContainer = (RelativeLayout) view.findViewById(R.id.numContainer);
				numChangeContainer.setVisibility(View.GONE);
				numContainer.setVisibility(View.VISIBLE);
				imgProduct.setOnClickListener(this);
				imgSpecial = (ImageView) view.findViewById(R.id.imgSpecial);
				txtProductName = (TextView) view.findViewById(R.id.txtItemName);
				txtPriceName = (TextView) view.findViewById(R.id.priceName);
				txtProductPrice = (TextView) view.findViewById(R.id.txtPrice1);
				txtProductPrice2 = (TextView) view.findViewById(R.id.txtPrice2);
				txtProductNum = (TextView) view.findViewById(R.id.txtNum);

				ProductModel model = list.get(i);
				
				// The tag lets onClick open this image full-size.
				imgProduct.setTag(model.mProductUrl);
				App.getInstance().getImageLoaderService()
				   .load(imgProduct,model.mProductUrl);
				
				txtProductName.setText(model.mProductName);
				// Special-price items show the sale price in red with the struck-through original
				// below and the special badge. Other items show only the unit price.
				if (1 == model.mIsspecal) {
					String originalprice = StringUtils.getPrice(model.mProductSlaePrice);
					txtPriceName.setText(TxtUtil.addColorSpan(getResources().getColor(R.color.red), "特价:"));
					txtProductPrice.setText("￥"+originalprice);
					txtProductPrice2.setText(TxtUtil.addStrikeSpan("原价:  ￥"+StringUtils.getPrice(model.mProductPrice)));
					txtProductPrice2.setVisibility(View.VISIBLE);
					imgSpecial.setVisibility(View.VISIBLE);
				} else {
					txtPriceName.setText("单价:");
					txtProductPrice.setText(TextUtils.concat("￥",TxtUtil.addColorSpan(getResources().getColor(R.color.red), 
						StringUtils.getPrice(Double.parseDouble(model.mProductPrice)))));
					txtProductPrice2.setVisibility(View.GONE);
					imgSpecial.setVisibility(View.GONE);
				}
				// Quantity shown as, for example, "x2".
				txtProductNum.setText("x" + model.mProductNum);
				layoutMerchandise.addView(view);
			}
		}
	}

	/**
	 * Resets both info sections and all three buttons, so each state in loadOrderDetail shows only
	 * what it turns on afterwards.
	 */
	private void setGone() {
		layoutDelivery.setVisibility(View.GONE);
		layoutSince.setVisibility(View.GONE);
		btnBuy.setVisibility(View.GONE);
		btnConfirm.setVisibility(View.GONE);
		btnEvaluation.setVisibility(View.GONE);
	}

	/**
	 * Callers must have checked mStoreModel for null. The text fields kept here are read later by
	 * callPhone, and both clickable texts route back to onClick.
	 */
	private void dialogCreate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.layout_information_store, null);
		txtCallPhone = (TextView) view.findViewById(R.id.txtCallPhone);
		txtInformationCancel = (TextView) view.findViewById(R.id.txtInformationCancel);
		txtStoreName = (TextView) view.findViewById(R.id.txtStoreName);
		txtPeddlerName = (TextView) view.findViewById(R.id.txtPeddlerName);
		txtPeddlerPhone = (TextView) view.findViewById(R.id.txtPeddlerPhone);
		txtPeddlerAdress = (TextView) view.findViewById(R.id.txtPeddlerAdress);
		
		txtStoreName.setText(mStoreModel.mStoreName);
		txtPeddlerName.setText(mStoreModel.mContract);
		txtPeddlerPhone.setText(mStoreModel.mStorePhone);
		txtPeddlerAdress.setText(mStoreModel.mStoreAddress);
	
		txtCallPhone.setOnClickListener(this);
		txtInformationCancel.setOnClickListener(this);
		builder.setView(view);
		
		mDialog = builder.create();
		mDialog.show();
	}
	
	/**
	 * Reads the number from the dialog, so it only works after dialogCreate has run. ACTION_CALL
	 * dials directly and needs the CALL_PHONE permission.
	 */
	private void callPhone() {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_CALL );
	    intent.setData(Uri.parse("tel:" + txtPeddlerPhone.getText().toString()));
	    getActivity().startActivity(intent);
	}
	
	@Override
	public void onResume() {
		// mClose is cleared first, so a result is reported once even if reporting then fails. An
		// exception here is logged and the result is not retried.
		if (mClose) {
			mClose = false;
			User user = App.getInstance().getUserService().getCurrentUser();
			try {
				// The second argument of asyncAddPay names the channel: "0" Alipay, "1" WeChat,
				// "2" UnionPay. The third is the outcome code, matching the UnionPay branch's "3"
				// success, "2" cancel and "1" fail.
				if (user.mPayType==Pay.AliPay) {
					// Alipay status "9000" reports "3", "6001" reports "2", and any other status
					// reports "1".
					if (payResult.getResultStatus().equals("9000")) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "0", "3");
					}else if (TextUtils.equals(payResult.getResultStatus(), "6001")) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "0", "2");
					}else {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "0", "1");
					}
				}else if (user.mPayType==Pay.WeiXin) {
					int errcode = bundle.getInt("_wxapi_baseresp_errcode");
					String extData = bundle.getString("_wxapi_payresp_extdata");
					// The WeChat bundle must carry the extData set in asyncWeChatPay. If it does
					// not parse as a JSON array, the exception skips reporting.
					new JSONArray(extData);
					// Error code 0 reports "3", -2 reports "2", and any other code reports "1".
					if (errcode == 0) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "1", "3");
					}else if (errcode == -2){
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "1", "2");
					}else {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "1", "1");
					}
				}else if (user.mPayType==Pay.UnionPay) {
					String str = bundle.getString("pay_result");
					// A pay_result other than success, fail or cancel reports nothing.
					if (str.equalsIgnoreCase("success")) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "2", "3");
					}else if (str.equalsIgnoreCase("fail")) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "2", "1");
					}else if (str.equalsIgnoreCase("cancel")) {
						App.getInstance().getService("Order_Service", OrderService.class).asyncAddPay(this, orderArray, "2", "2");
					}
				}
			} catch (Exception e) {
				Log.e("err", e);
			}
		}
		super.onResume();
	}
	/**
	 * 支付宝支付
	 */
	public void asyncAliPay(final String orderid) {
		// Asks the server for a signed Alipay order string. On status 1, the string is handed to
		// the Alipay SDK. Other statuses only hide the spinner.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				progressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";

				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					// "-1" is sent as the preferential id, and the order id arrives already
					// URL-encoded from onClick.
					String preID="-1";
					String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/hannong/common/alipay/AlipayRequest.hoyip?behavior=alipayrequest", new String[] { "orderid",orderid,"userid",user.mUserID,"tokenid",user.mTokenID,"preferentialid",preID });
					result = HanNongSite.getInstance().httpRequest(url);

				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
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
						final String url = json.optString("data");
						// PayTask.pay blocks until the Alipay screen returns, so it runs on its
						// own thread rather than the main thread.
						Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                            	PayTask alipay = new PayTask(getActivity());
                            	final String result = alipay.pay(url+"");
                            	// 结果交给主线程；界面已先恢复时在此上报
                            	new Handler(Looper.getMainLooper()).post(new Runnable() {
                            		@Override
                            		public void run() {
                            			// Back on the main thread the result is stored and
                            			// flagged. If the fragment is already resumed, onResume is
                            			// called directly to report. Otherwise the next real
                            			// onResume does it.
                            			payResult = new PayResult(result);
                            			mClose = true;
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

						break;
					}
				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
				} finally {
					progressContainer.setVisibility(View.GONE);
				}

			}

		};

		task.execute();
	}
	/**
	 *  普通 状态变更
	 */
	public void upOrState(final String orderid , final String state) {
		// Posts a new order state. On status 1, the back stack is cleared and the change is
		// remembered for the "Details" broadcast. On -1, the server message is shown.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				progressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					String url = "https://203.0.113.10:8080/hannong/order/orderr.hoyip?behavior=upOrState";
					User user = App.getInstance().getUserService().getCurrentUser();
					url = HanNongSite.generateRequestUrl(url, new String[] { "userid", user.mUserID, "tokenid", user.mTokenID,"orderid",orderid,"state",state });
					result = HanNongSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				JSONObject json;
				try {
					json = new JSONObject(result);
					// A reply without a status changes nothing. An empty reply from a failed
					// request fails to parse and shows the busy toast.
					if (json.has("status")) {
						int status = json.optInt("status");
						switch (status) {
						case 1:
							// When the fragment is no longer attached, the state change is still
							// recorded but the back stack is left alone.
							if (isAdded()) { // 已离开本页时不再出栈
								removeAllInBackStack(getFragmentManager());
							}
							mDateChance = true;
							break;
						case -1:
							T.showShort(getActivity(), json.optString("msg"));
							break;
						}
					}
				} catch (Exception e) {
					Log.e("", e);
					T.showShort(getActivity(), "系统繁忙");
				} finally {
					progressContainer.setVisibility(View.GONE);
				}
			}
		};
		task.execute();
	}
	/**
	 *  微信
	 */
	public void asyncWeChatPay(final String orderid) {
		// Fetches WeChat prepay parameters and sends them to WeChat. The result comes back later
		// through the "Action_WeixinPay" broadcast, not through this task.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				progressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";

				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					String preID="-1";
					String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/hannong/pay/wx/MyWxpay.hoyip?behavior=exrepwn", new String[] { "orderid",orderid,"userid",user.mUserID,"tokenid",user.mTokenID,"preferentialid",preID });
					result = HanNongSite.getInstance().httpRequest(url);

				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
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
						IWXAPI msgApi = WXAPIFactory.createWXAPI(getActivity(), null);
						PayReq req = new PayReq();

						JSONObject data = json.optJSONObject("data");
						// Each PayReq field is copied from the same-named key in the server's data
						// object.
						req.appId = data.optString("appid");
						req.partnerId = data.optString("partnerid");
						req.prepayId = data.optString("prepayid");
						req.packageValue =data.optString("package");
						req.nonceStr = data.optString("noncestr");
						req.timeStamp = data.optString("timestamp");
						req.sign = data.optString("sign");
						// orderArray travels through WeChat as extData and returns in the result
						// bundle, where onResume parses it.
						req.extData = orderArray.toString();
						
						// The app id must be registered with the API object before sendReq.
						msgApi.registerApp(req.appId);
						msgApi.sendReq(req);
						break;
					default:
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}
				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
				} finally {
					progressContainer.setVisibility(View.GONE);
				}

			}

		};

		task.execute();
	}
	private BroadcastReceiver mWeiXinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only stores the result and raises the flag. Reporting waits for onResume.
			if("Action_WeixinPay".equals(intent.getAction())) {
				mClose = true;
				bundle = intent.getBundleExtra("pay_wx_data");
			}
		}
	};
	/**
	 *  银联支付
	 */
	public void asyncUnionPay(final String orderid) {
		// Fetches a UnionPay transaction number "tn" and starts UnionPay's PayActivity with it.
		// The outcome returns through the "Action_UnionPay" broadcast.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				progressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";

				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					String preID="-1";
					String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/hannong/pay/YL/YlPay.hoyip?behavior=getTn", new String[] { "orderid",orderid,"userid",user.mUserID,"tokenid",user.mTokenID,"preferentialid",preID });
					result = HanNongSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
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
						JSONObject data = json.optJSONObject("data");
						System.err.println(json);
						String mode = "00";
						UPPayAssistEx.startPayByJAR(getActivity(), PayActivity.class, null, null,data.optString("tn"), mode);
						break;
					default:
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}
				} catch (Exception e) {
					Log.e("error", e);
					T.showShort(getActivity(), "系统繁忙");
				} finally {
					progressContainer.setVisibility(View.GONE);
				}
				
			}
			
		};
		
		task.execute();
	}
	
	private BroadcastReceiver mUnionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("Action_UnionPay".equals(intent.getAction())) {
				mClose = true;
				// The bundle is stored under "pay_result" and holds a "pay_result" string that
				// onResume compares.
				bundle = intent.getBundleExtra("pay_result");
			}
		}
	};
	
	/**
	 *  订单加入购物车
	 */
	private void asyncAddShopCar(final String ordertype) {
		// Each product becomes one object with tmerid, ordertype, merchanceid and nums, so two
		// products send two objects. An empty or null list shows a toast and starts no request.
		final JSONArray orderjson = new JSONArray();
		if (mData.mListProductModel==null || mData.mListProductModel.size()<=0)
			{T.showLong(getActivity(), "当前选择的商品为空！");return;}else {
			try {
				for (int i = 0; i < mData.mListProductModel.size() ; i++) {
					JSONObject obj = new JSONObject();
					obj.put("tmerid", mData.mListProductModel.get(i).mTmerID);
					obj.put("ordertype", ordertype);
					obj.put("merchanceid", mData.mListProductModel.get(i).mProductId);
					obj.put("nums", mData.mListProductModel.get(i).mProductNum);
					orderjson.put(obj);
				}
		 	} catch (Exception e) {
		 		Log.e("error", e);
		 	}
		}
		
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				progressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String result = "";
				User user = App.getInstance().getUserService().getCurrentUser();
				try {
					// The JSON array is URL-encoded before being added as the orderjson parameter.
					String  url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/hannong/order/shopcar.hoyip?behavior=AddToCar", new String[]{"orderjson",URLEncoder.encode(orderjson.toString(), "utf-8"),"userid",user.mUserID,"tokenid",user.mTokenID,"ordertype",ordertype});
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
	                switch (status) {
	                case 1:
	                    T.showLong(getActivity(), json.optString("msg"));
	                    // The success toast is always shown. Navigation only happens while still
	                    // attached.
	                    if (!isAdded()) { // 已离开本页
	                        break;
	                    }
	                    removeAllInBackStack(getFragmentManager());
  
	                    // After clearing the stack, the main screen switches to page 2 and selects
	                    // the cart group for this order type.
	                    MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
	                    if (fragment != null) {
	                        fragment.pagerChange(2);
	                        ShopCarFragment shopCarFragment = (ShopCarFragment) fragment.getFragments().get(2);
	                        if (shopCarFragment != null) {
	                            // ordertype is the delivery method, so delivery (2) selects group
	                            // 0, self-pickup (1) selects group 1, and any other value leaves
	                            // the group unchanged.
	                            switch (Integer.parseInt(ordertype)) {
	                            case 1:
                                    shopCarFragment.groupChange(1);
	                                break;
	                            case 2:
	                                shopCarFragment.groupChange(0);
	                                break;
	                            default:
	                               
	                                break;
	                            }
	                        }
	                    }
	                    break;
	                case -1:
	                    T.showLong(getActivity(), json.optString("msg"));
	                    break;
	                }
			    } catch (JSONException e) {
                    Log.e("", e);
                    T.showShort(getActivity(), "系统繁忙");
                } finally {
                    progressContainer.setVisibility(View.GONE);
                }
			}
		};
		task.execute();
	}
}
