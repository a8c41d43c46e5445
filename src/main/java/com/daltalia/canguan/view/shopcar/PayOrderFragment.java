/*
 * Shows the stores and products being checked out, lets the user pick a coupon, creates the orders
 * on the server and then hands payment to the Alipay, WeChat or UnionPay SDK. init builds the list
 * with loadView, which also writes each order's computed totals back into its OrderModel, and then
 * requests the coupons that can be used for the sum. Pressing pay runs asyncCreatOrder, which
 * posts those totals. The returned order array goes to the payment method chosen by the user's
 * mPayType. The result comes back through the Alipay worker thread or a local broadcast. Each of
 * these sets mClose, and handlePayResult reads it on the next onResume to report the outcome to
 * the server.
 */
package com.daltalia.canguan.view.shopcar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.pay.Pay;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.sign.HeadCouponFragment;
import com.daltalia.log.Log;
import com.daltalia.model.OrderModel;
import com.daltalia.model.PreferEntialModel;
import com.daltalia.model.ProductModel;
import com.daltalia.model.User;
import com.daltalia.service.BaseService;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.OthersServices;
import com.daltalia.service.ShopCarService;
import com.daltalia.util.PayResult;
import com.daltalia.util.StringUtils;
import com.daltalia.util.T;
import com.daltalia.util.TxtUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below carry state between the separate steps of the flow. The order models are filled
 * by loadView and read by asyncCreatOrder. orderArray comes from the create-order response and is
 * read by every payment step. payResult, bundle and mClose are written when a payment finishes and
 * are read by handlePayResult.
 */
public class PayOrderFragment extends BaseResFragment {

    private TextView mPriceAll;
    private TextView mVarietyAll;
    private TextView mBtnPay;
    private LinearLayout mStoreContainer;
    private View mProgressContainer;
    /**
     * Written by the worker thread in asyncAliPay; read in handlePayResult only when the user's
     * pay type is Alipay.
     */
    private PayResult payResult;
    /**
     * Set to true by the Alipay thread or by either payment broadcast receiver. handlePayResult
     * does nothing while it is false.
     */
    private boolean mClose;
    /**
     * Taken from the arguments in init. loadView overwrites each model's mCusprice, mTotalPrice,
     * mProductCount and mTotal, and asyncCreatOrder sends those values.
     */
    private List<OrderModel> mOrderModels;

    /**
     * Holds only the most recent per-store coupon receiver. The receivers list keeps every one so
     * that onDestroyView can unregister them all.
     */
    private BroadcastReceiver receiver;
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    // 所有店铺的合计,优惠券变化时用
    private double totalpriceAll;
    // 添加优惠券视图
    private LinearLayout layoutHead;
    /**
     * Stays null until a non-empty coupon list arrives. getCouponID and getCouponModel fall back
     * to "-1" and null while it is null.
     */
    private HeadCouponFragment mHeadCouponFragment;
    private List<PreferEntialModel> list = new ArrayList<PreferEntialModel>();
    ViewPager viewpager;
    final ArrayList<View> aViews = new ArrayList<View>();

    public static int sign = 0;
    /**
     * The "data" array from a successful create-order response. It is sent URL-encoded as the
     * payment orderid and carried as WeChat extData. Its first element is the order id passed to
     * delCoipon.
     */
    private JSONArray orderArray;

    /**
     * The whole model list is wrapped as the single element of an ArrayList under "pay_order".
     * init unwraps it with get(0), so both sides must keep that one-element layout.
     */
    public static PayOrderFragment getInstance(List<OrderModel> models) {
        PayOrderFragment fragment = new PayOrderFragment();
        ArrayList lists = new ArrayList<>();
        lists.add(models);
        Bundle fraArgs = new Bundle();
        fraArgs.putParcelableArrayList("pay_order", lists);
        fragment.setArguments(fraArgs);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_pay_order;
    }

    @Override
    protected void init() {
        super.init();
        mProgressContainer = findViewById(R.id.progressContainer);

        // Unwraps the list that getInstance stored as element 0.
        mOrderModels = (List) getArguments().getParcelableArrayList("pay_order").get(0);
        mStoreContainer = (LinearLayout) findViewById(R.id.storeContainer);
        mPriceAll = (TextView) findViewById(R.id.txtPriceAll);
        mVarietyAll = (TextView) findViewById(R.id.txtVarietyAll);
        mBtnPay = (TextView) findViewById(R.id.btnPay);
        mBtnPay.setOnClickListener(this);
        // 优惠券HeadView
        layoutHead = (LinearLayout) findViewById(R.id.layoutHead);

        // Must run before the sum below, because loadView replaces each mTotalPrice with the
        // recomputed list-price total.
        loadView(mOrderModels);

        // The action strings here must match those checked in mWeiXinReceiver and mUnionReceiver.
        // Both receivers are unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWeiXinReceiver, new IntentFilter("Action_WeixinPay"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUnionReceiver, new IntentFilter("Action_UnionPay"));

        // Sums the list-price totals that loadView just wrote, before special prices or coupons
        // are applied. For example, "30.00" and "12.50" give 42.5, sent as "42.5". The coupon list
        // comes back through propertyChange as Get_Coupon_Success.
        double sum = 0.00;
        for(int i = 0; i<mOrderModels.size(); i++){
            sum +=Double.valueOf(mOrderModels.get(i).mTotalPrice);
    }
        App.getInstance().getService("Other_Service", OthersServices.class).asyncGetCouponNow(sum+"");
    }

    // 添加优惠券试图,选择使用那张优惠券
    private void createHead() {
        // Every call adds another HeadCouponFragment into layoutHead. mHeadCouponFragment is
        // assigned inside the add call, before the commit, so propertyChange can call refresh on
        // it right away. commitAllowingStateLoss lets the add go through even after the state has
        // been saved.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.layoutHead,
                        mHeadCouponFragment = HeadCouponFragment.create("CounponDataList"))
                .commitAllowingStateLoss();
    }
    // 获得选中的优惠券ID
    private String getCouponID() {
        // Returns "-1" when no coupon view exists or nothing is selected. That is the same value
        // delCoipon sends to clear a coupon.
        if (mHeadCouponFragment != null) {
            String couponID = mHeadCouponFragment.getCouponID();
            if (!TextUtils.isEmpty(couponID)) {
                return couponID;
            }
        }
        return "-1";
    }
    // 获得选中的优惠券Model,用于计算
    private PreferEntialModel getCouponModel() {
        // Returns null before coupons load. The per-store receivers treat null as "no coupon" and
        // show undiscounted prices.
        if (mHeadCouponFragment != null) {
            return mHeadCouponFragment.getCouponModel();
        }
        return null;
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        // Coupon results and failure or token-timeout events from the Other_Service arrive in
        // propertyChange. The listener is removed in onDestroyView.
        App.getInstance().getService("Other_Service",
                OthersServices.class).addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Both payment receivers registered in init are removed here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWeiXinReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUnionReceiver);
        super.onDestroyView();
        // Unregisters every per-store CouponChange receiver that loadView created, including those
        // from earlier loadView calls.
        for (BroadcastReceiver r : receivers) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(r);
        }
        App.getInstance().getService("Other_Service",
                OthersServices.class).removePropertyChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the pay button is handled; other ids fall through to the base class.
        switch (v.getId()) {
            case R.id.btnPay:
                asyncCreatOrder();
                break;
        }
    }

    /**
     * Inflates one card per store with one row per product and shows store and grand totals. It
     * also writes the computed values back into each OrderModel for the order request, and
     * registers a CouponChange receiver per store. A null list leaves the view unchanged.
     */
    public void loadView(List<OrderModel> mOrderModels) {
        if (mOrderModels != null) {
            // Clearing first makes a repeated call rebuild the cards instead of appending to them.
            // totalpriceAll is reset for the same reason.
            mStoreContainer.removeAllViews();
            int varietyAll = 0;
            totalpriceAll = 0;
            for (final OrderModel orderModel : mOrderModels) {
                final View view = getActivity().getLayoutInflater().inflate(
                        R.layout.shopcar_home_item, null);
                view.findViewById(R.id.imgRight).setVisibility(View.INVISIBLE);
                TextView mStoreName = (TextView) view
                        .findViewById(R.id.txtDistributorName);
                mStoreName.setText(orderModel.mStoreModel.mStoreName);
                final LinearLayout mProductContainer = (LinearLayout) view
                        .findViewById(R.id.productContainer);
                mProductContainer.removeAllViews();
                // These are per-store values. variety counts product rows, total sums quantities,
                // totalprice is what the customer pays, and oriprice is the list-price total.
                int variety = 0;
                int total = 0;
                double totalprice=0;
                double oriprice=0;
                for (final ProductModel productModel : orderModel.mProductModels) {
                    final View child = getActivity().getLayoutInflater().inflate(
                            R.layout.order_item, null);
                    ImageView mImage = (ImageView) child
                            .findViewById(R.id.image);
                    ImageView mLogoSpecial = (ImageView) child
                            .findViewById(R.id.imgSpecial);
                    TextView mName = (TextView) child
                            .findViewById(R.id.txtItemName);
                    TextView price1 = (TextView) child.findViewById(R.id.txtPrice1);
                    final TextView price2 = (TextView) child.findViewById(R.id.txtPrice2);
                    final TextView pricename = (TextView) child.findViewById(R.id.priceName);
                    TextView mNum = (TextView) child.findViewById(R.id.txtNum);
                    App.getInstance().getImageLoaderService().load(mImage, productModel.mProductUrl);
                    mName.setText(productModel.mProductName);
                    mNum.setText("x" + productModel.mProductNum);
                    // When mIsspecal is 1 the row shows the sale price and a struck-through list
                    // price, and the sale price counts toward totalprice. For example, sale
                    // "8.00", list "10.00" and quantity 3 add 24 to totalprice and 30 to oriprice.
                    if(1==productModel.mIsspecal){
                        String originalprice= StringUtils.getPrice(productModel.mProductSlaePrice);
                        pricename.setText("特价:");
                        price1.setText("￥"+originalprice);
                        price2.setText(TxtUtil
                                .addStrikeSpan("原价:￥"+ StringUtils
                                        .getPrice(productModel.mProductPrice)));
                        price2.setVisibility(View.VISIBLE);
                        mLogoSpecial.setVisibility(View.VISIBLE);
                        totalprice+= Double.parseDouble(productModel.mProductSlaePrice)*productModel.mProductNum;
                    }
                    else if(productModel.mIsspecal==0){
                        pricename.setText("单价:");
                        price1.setText("￥"+
                                TxtUtil.addColorSpan(
                                        getResources().getColor(R.color.red),
                                        StringUtils
                                                .getPrice(productModel.mProductPrice)));
                        price2.setVisibility(View.GONE);
                        mLogoSpecial.setVisibility(View.GONE);
                        totalprice+=Double.parseDouble(productModel.mProductPrice)*productModel.mProductNum;
                    }
                    // Every row adds its list price, whatever its special flag, so oriprice
                    // becomes the order's "orignalprice" on the server.
                    oriprice+=Double.parseDouble(productModel.mProductPrice)
                            *productModel.mProductNum;
                    mProductContainer.addView(child);
                    variety++;
                    // Quantities are summed as integers and shown with the unit "斤" below.
                    total += productModel.mProductNum;
                }
                view.findViewById(R.id.layoutDelivery).setVisibility(View.GONE);
                view.findViewById(R.id.layoutOrderDetail).setVisibility(View.GONE);
                TextView mVariety = (TextView) view.findViewById(R.id.txtVariety);
                TextView mTotal = (TextView) view.findViewById(R.id.txtTotal);
                final TextView mPrice = (TextView) view.findViewById(R.id.txtTotalPrice);
                mVariety.setText(variety + "种");
                mTotal.setText(total + "斤");
                // The anonymous receiver below needs a final copy of this store's total.
                final double totalPrice = totalprice;
                receiver=new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Acts only on CouponChange broadcasts whose "Result" extra is true;
                            // any other broadcast is ignored.
                            if ("CouponChange".equals(intent.getAction()) && intent.getBooleanExtra("Result", false)) {
                                // With no coupon selected, the store and grand totals go back to
                                // their undiscounted values.
                                if (getCouponModel() == null) {
                                    mPrice.setText("￥" + StringUtils.getPrice(totalPrice));
                                    mPriceAll.setText("￥" + StringUtils.getPrice(totalpriceAll));
                                } else if (getCouponModel() != null && getCouponModel().preferentialtype.equals("0") && Double.valueOf(getCouponModel().achieve) <= totalPrice) {
                                    mPrice.setText("￥" + StringUtils.getPrice(totalPrice - Double.valueOf(getCouponModel()
                                            .give)));
                                    mPriceAll.setText("￥" + StringUtils.getPrice(totalpriceAll
                                            - Double.valueOf(getCouponModel().give)));
                                }
                            }
                        }
                    };
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        receiver, new IntentFilter("CouponChange"));
                // Kept so onDestroyView can unregister it; the receiver field is overwritten by
                // the next store.
                receivers.add(receiver);
                mPrice.setText("￥" + StringUtils.getPrice(totalprice));
                ((TextView)view.findViewById(R.id.delivery)).setText("上门自提");
                mStoreContainer.addView(view);
                varietyAll += variety;
                // Continuing the example: mCusprice becomes "24.00" and mTotalPrice "30.00".
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
                totalpriceAll += totalprice;
                orderModel.mCusprice = String.format(Locale.ROOT, "%.2f", totalprice);
                orderModel.mTotalPrice = String.format(Locale.ROOT, "%.2f", oriprice);
                orderModel.mProductCount = variety;
                orderModel.mTotal = total;
            }
            // Shows the grand total before any coupon. Later coupon changes update it through the
            // per-store receivers.
            mPriceAll.setText("￥" + StringUtils.getPrice(totalpriceAll));
            mVarietyAll.setText(varietyAll + "种");
        }
    }

    /**
     * Sends every store's order to the server in one request. On success it starts the payment
     * method set in the user's mPayType. The progress overlay is shown while the request runs and
     * hidden in onPostExecute's finally block.
     */
    public  void asyncCreatOrder() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {

                    // Builds one object per store with the totals loadView wrote and a "merchance"
                    // array of tmerid, product id and quantity for each product.
                    JSONArray array = new JSONArray();
                    for (OrderModel orderModel : mOrderModels) {
                        JSONObject obj = new JSONObject();
                        obj.put("storeid", orderModel.mStoreModel.mStoreId);
                        obj.put("orignalprice", orderModel.mTotalPrice);
                        obj.put("cusprice", orderModel.mCusprice);
                        obj.put("variety", orderModel.mProductCount + "");
                        obj.put("counts", orderModel.mTotal + "");
                        JSONArray merchance = new JSONArray();
                        for (ProductModel productModel : orderModel.mProductModels) {
                            JSONObject obj2 = new JSONObject();
                            obj2.put("tmerid",productModel.mTmerID);
                            obj2.put("merchanceid", productModel.mProductId);
                            obj2.put("nums", productModel.mProductNum);
                            merchance.put(obj2);
                        }
                        obj.put("merchance", merchance);
                        array.put(obj);
            }

                    User user = App.getInstance().getUserService().getCurrentUser();
                    // The selected coupon id, or "-1" when there is none.
                    String couponID = getCouponID();
                    // The JSON array is URL-encoded as UTF-8 before it becomes the orderjson
                    // parameter. ordertype is always 1 here.
                    String url = HanNongSite
                            .generateRequestUrl(
                                    "https://203.0.113.10:8080/shop/order/shopcar.do"
                                            + "?behavior=CreOrders",
                                    new String[]{"ordertype", String.valueOf(1),
                                    "orderjson",
                                    URLEncoder.encode(array.toString(), "utf-8"),
                                    "userid", user.mUserID, "tokenid",
                                    user.mTokenID, "preferentialid", couponID});
                    result = HanNongSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                    T.showShort(getActivity(), "系统繁忙");
                }
                // Returns "" if building or sending failed. new JSONObject("") then throws in
                // onPostExecute, which shows the busy message.
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.optInt("status");
                    switch (status) {
                        case 1:
                            T.showShort(getActivity(), json.optString("msg"));
                            // On success the shop car service is asked to reload with
                            // getShopCar(1), and the returned order data is kept in orderArray
                            // before payment starts.
                            App.getInstance().getService("ShopCar_Service", ShopCarService.class).getShopCar(1);
                            orderArray = json.optJSONArray("data");
                            // The whole data array is URL-encoded and passed to the payment step
                            // as its orderid argument.
                            String o = URLEncoder.encode(orderArray.toString(), "utf-8");
                            User user = App.getInstance().getUserService().getCurrentUser();
                            // A pay type matching none of the three cases starts no payment, but
                            // the order has already been created.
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
                            break;
                        default:
                            T.showShort(getActivity(), json.optString("msg"));
                            break;
                    }
                } catch (Exception e) {
                    Log.e("error", e);
                    T.showShort(getActivity(), "系统繁忙");
                } finally {
                    // Runs on success, error and parse failure alike, so the overlay never stays
                    // visible after this task.
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Asks the server for the Alipay order string for orderid and the selected coupon. The SDK is
     * then run on a separate thread, and its result is handled later in handlePayResult.
     */
    public void asyncAliPay(final String orderid) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String couponID = getCouponID();
                    // The coupon id is sent again, so the server prices this payment with the
                    // currently selected coupon.
                    String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/shop/common/alipay/AlipayRequest.do" + "?behavior=alipayrequest",
                            new String[]{"orderid", orderid, "userid", user.mUserID
                            , "tokenid", user.mTokenID, "preferentialid",
                            couponID});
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
                            // On status 1, "data" is the string handed to PayTask.pay; other
                            // statuses only show the server's message.
                            final String url = json.optString("data");
                            // PayTask.pay blocks until the Alipay UI returns, so it runs off the
                            // main thread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PayTask payTask = new PayTask(getActivity());
                                    String result = payTask.pay(url + "");
                                    // Only stores the result and sets mClose. handlePayResult
                                    // reads them when the fragment resumes.
                                    payResult = new PayResult(result);
                                    mClose = true;
                                }
                            });
                            thread.start();
                            break;
                        default:
                            T.showShort(getActivity(), json.optString("msg"));
                            break;
                    }
                } catch (Exception e) {
                    Log.e("error", e);
                    T.showShort(getActivity(), "系统繁忙");
                } finally {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Handles events from the Other_Service registered in registerListener. A coupon list shows or
     * hides the coupon header. A failure returns to the main screen's page 3. A token timeout is
     * passed to handleTokenTimeOut.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        if ("Get_Coupon_Success".equalsIgnoreCase(event.getPropertyName())) {
            list = (List<PreferEntialModel>) event.getNewValue();
            // Shows and creates the coupon header only for a non-empty list; an empty or null list
            // hides layoutHead.
            if (list != null && list.size() > 0) {
                layoutHead.setVisibility(View.VISIBLE);
                createHead();
                mHeadCouponFragment.refresh();
            } else {
                layoutHead.setVisibility(View.GONE);
            }
        } else if (BaseService.PRO_FAIL.equals(event.getPropertyName())) {
            // Leaves this screen and, if MainFragment is found, switches it to page 3 and
            // refreshes it. The same steps end every branch of handlePayResult.
            getFragmentManager().popBackStack();
            MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
            if (fragment != null) {
                fragment.pagerChange(3);
                fragment.refresh();
            }
        } else if (BaseService.PRO_TOKEN_TIMEOUT.equals(event.getPropertyName())) {
            String msg = (String) event.getNewValue();
            handleTokenTimeOut(msg);
        }
    }

    /**
     * 接收微信回调的BroadcastReceiver
     */
    private BroadcastReceiver mWeiXinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the WeChat result bundle for handlePayResult and marks that a payment
            // finished.
            if ("Action_WeixinPay".equals(intent.getAction())) {
                mClose = true;
                bundle = intent.getBundleExtra("pay_wx_data");
            }
        }
    };
    /**
     * Shared by both payment receivers; whichever fired last decides what the WeChat and UnionPay
     * branches read.
     */
    private Bundle bundle;

    // onResume 时延迟处理支付结果
    private void handlePayResult() {
        // Runs 1500 ms after each onResume, so a result set shortly after the fragment resumes is
        // still seen. It reads the result that belongs to the user's pay type and reports it with
        // asyncAddPay. On cancel or failure it clears the coupon with delCoipon, then leaves for
        // the main screen's page 3.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mClose) {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    try {
                        //根据支付方式执行服务器加入销售排单
                        if (user.mPayType == Pay.AliPay) {
                            // Status "9000" takes the success branch and "6001" the cancel branch.
                            // Any other status, including an empty one, is treated as failure, and
                            // the coupon is cleared for the first order in orderArray.
                            if (payResult.getResultStatus().equals("9000")) {
                                T.showShort(getActivity(), "支付成功");
                                // 支付成功,向服务器发送支付成功请求
                                App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                        .asyncAddPay(PayOrderFragment.this, orderArray, "0", "3");
                            } else {
                                if (TextUtils.equals(payResult.getResultStatus(), "6001")) {
                                    T.showShort(getActivity(), "取消支付");
                                    App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                            .asyncAddPay(PayOrderFragment.this, orderArray, "0", "2");
                                    //取消支付去掉优惠券
                                    delCoipon(orderArray.getString(0));
                                } else {
                                    T.showShort(getActivity(), "支付失败");
                                    App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                            .asyncAddPay(PayOrderFragment.this, orderArray, "0", "1");
                                    delCoipon(orderArray.getString(0));
                                }
                            }
                            // Every Alipay outcome ends by leaving this screen.
                            getFragmentManager().popBackStack();
                            MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
                            if (fragment != null) {
                                fragment.pagerChange(3);
                                fragment.refresh();
                            }
                        } else if (user.mPayType == Pay.WeiXin) {
                            // extdata returns the orderArray string that genPayReq put into
                            // extData. It is parsed back so asyncAddPay receives the same array.
                            int status = bundle.getInt("_wxapi_baseresp_errcode");
                            String strr = bundle.getString("_wxapi_payresp_extdata");
                            JSONArray jsonarry = new JSONArray(strr);
                            // errcode 0 takes the success branch and -2 the cancel branch; any
                            // other code is reported as a failure.
                            if (status == 0) {
                                T.showShort(getActivity(), "支付成功");
                                App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                        .asyncAddPay(PayOrderFragment.this, jsonarry, "1", "3");
                            } else if (status == -2) {
                                T.showShort(getActivity(), "取消支付");
                                App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                        .asyncAddPay(PayOrderFragment.this, jsonarry, "1", "2");
                                // 向服务器发送取消支付请求
                                //点取消支付发送优惠券给服务器
                                delCoipon(orderArray.getString(0));
                            } else {
                                T.showShort(getActivity(), "支付失败");
                                App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                        .asyncAddPay(PayOrderFragment.this, jsonarry, "1", "1");
                                //点支付失败发送优惠券给服务器
                                delCoipon(orderArray.getString(0));
                            }
                            getFragmentManager().popBackStack();
                            MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
                            if (fragment != null) {
                                fragment.pagerChange(3);
                                fragment.refresh();
                            }
                        } else if (user.mPayType == Pay.UnionPay) {
                            // The UnionPay bundle's "pay_result" string is compared without regard
                            // to case.
                            String str = bundle.getString("pay_result");
                            if (str.equalsIgnoreCase("success")) {
                                T.showShort(getActivity(), "支付成功");
                                // 支付成功,向服务器发送支付成功请求
                                App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                        .asyncAddPay(PayOrderFragment.this, orderArray, "2", "3");
                            } else if (str.equalsIgnoreCase("fail")) {
                                T.showShort(getActivity(), "支付失败");
                                App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                        .asyncAddPay(PayOrderFragment.this, orderArray, "2", "1");
                                delCoipon(orderArray.getString(0));
                            } else if (str.equalsIgnoreCase("cancel")) {
                                T.showShort(getActivity(), "取消支付");
                                App.getInstance().getService("ShopCar_Service", ShopCarService.class)
                                        .asyncAddPay(PayOrderFragment.this, orderArray, "2", "2");
                                delCoipon(orderArray.getString(0));
                            }
                            // Reached for any string, including one that matches none of the three
                            // cases; in that case nothing is sent to the server before the screen
                            // is left.
                            getFragmentManager().popBackStack();
                            MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
                            if (fragment != null) {
                                fragment.pagerChange(3);
                                fragment.refresh();

                            }
                        }
                    } catch (Exception e) {
                        // An exception anywhere in the result handling is only logged, and the
                        // screen is not left.
                        Log.e("err", e);
                    }
                }
            }
        }, 1500L);
    }

    @Override
    public void onResume() {
        // handlePayResult only posts a delayed runnable, so calling it before super.onResume does
        // not run the result handling yet.
        handlePayResult();
        super.onResume();
    }

    /**
     * 接收银联支付完成时的BroadcastReceiver
     */
    private BroadcastReceiver mUnionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the UnionPay result bundle and marks that a payment finished. handlePayResult
            // reads its "pay_result" string.
            if ("Action_UnionPay".equals(intent.getAction())) {
                mClose = true;
                bundle = intent.getBundleExtra("pay_result");
            }
        }
    };
    //银联异步支付
    public void asyncUnionPay(final String orderid) {
        // Gets a UnionPay transaction number ("tn") from the server for orderid and the coupon,
        // then starts the UnionPay plugin. The result comes back through mUnionReceiver.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String couponID = getCouponID();
                    // The same orderid, user, token and coupon parameters as the other payment
                    // requests, sent to the UnionPay endpoint.
                    String url = HanNongSite
                            .generateRequestUrl("https://203.0.113.10:8080/shop/pay/YL/YlPay.do" + "?behavior=getTn",
                                    new String[]{"orderid", orderid,
                                    "userid", user.mUserID,
                                    "tokenid", user.mTokenID,
                                    "preferentialid", couponID});
                    result = HanNongSite.getInstance()
                            .httpRequest(url);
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
                            JSONObject params = json.optJSONObject("data");
                            System.err.println(json);
                            String mode = "00";
                            // An empty tn means the plugin cannot start, so the screen is left
                            // after a toast.
                            if (!TextUtils.isEmpty(params.optString("tn"))) {
                                // mMode参数解释： 0 - 启动银联正式环境 1 - 连接银联测试环境
                                // "00"-启动银联正式环境;"01"-连接银联测试环境
                                UPPayAssistEx.startPayByJAR(getActivity(),
                                        PayActivity.class, null, null,
                                        params.optString("tn"), mode);
                            } else {
                                T.showShort(getActivity(), "银联支付启动失败");
                                getFragmentManager().popBackStack();
                            }
                                break;
                        default:
                            T.showLong(getActivity(), json.optString("msg"));
                            break;
                    }
                } catch (Exception e) {
                    Log.e("error", e);
                    T.showShort(getActivity(), "系统繁忙");
                } finally {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

        //微信异步支付
        public void asyncWeChatPay(final String orderid) {
        // Gets signed prepay parameters from the server for orderid and the coupon, then opens
        // WeChat with a PayReq. The result comes back through mWeiXinReceiver.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... voids) {
                String result = "";
                try {
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String couponID = getCouponID();
                    String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/shop/pay/wx/MyWxpay.do" + "?behavior=exrepwn",
                            new String[]{"orderid", orderid, "userid", user.mUserID,
                            "tokenid", user.mTokenID, "preferentialid", couponID});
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
                            // The app is registered with the appId returned by the server before
                            // sendReq opens WeChat.
                            final IWXAPI msgApi = WXAPIFactory.createWXAPI(getActivity(), null);
                            PayReq req = genPayReq(json);
                            System.err.println(req.checkArgs());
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
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    // 微信支付
    private com.tencent.mm.sdk.modelpay.PayReq genPayReq(JSONObject json) {
        // Copies the server's "data" fields into a PayReq. If the data is missing, the exception
        // is logged and the partly filled request is still returned.
        com.tencent.mm.sdk.modelpay.PayReq req = new com.tencent.mm.sdk.modelpay.PayReq();
        try {
            JSONObject data = json.optJSONObject("data");
            req.appId = data.optString("appid");
            req.partnerId = data.optString("partnerid");
            req.prepayId = data.optString("prepayid");
            req.packageValue = data.optString("package");
            req.nonceStr = data.optString("noncestr");
            req.timeStamp = data.optString("timestamp");
            req.sign = data.optString("sign");
            // The order array is carried in extData so it returns in the WeChat callback bundle,
            // where handlePayResult parses it back.
            req.extData = orderArray.toString();
        } catch (Exception e) {
            Log.error(e);
        }
        return req;
    }
    //支付失败时返回重要优惠券参数
    public  void delCoipon(final String orderid) {
        // Tells the server to drop the coupon from orderid by sending preferentialid "-1". The
        // server's message is shown only for status 1 or -1; other statuses are silent, and a
        // failed parse is only logged.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                // The user is read outside the try block, so only the URL building and the request
                // are covered by it.
                User user = App.getInstance().getUserService().getCurrentUser();
                try {
                    String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/shop/order/orderr.do"
                                    + "?behavior=cleaUsrPre", new String[]{"preferentialid", "-1",
                            "orderid", orderid, "userid", user.mUserID, "tokenid",
                            user.mTokenID});
                    result = HanNongSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    int status = object.optInt("status");
                    switch (status) {
                        case -1:
                        case 1:
                            T.showLong(getActivity(), object.optString("msg"));
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("", e);
                }
            }
        }.execute();
    }
}
