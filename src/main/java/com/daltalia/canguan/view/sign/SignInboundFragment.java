/*
 * Shows the pending order list (data type 0) from the cached "OrderWtList" list, with an optional
 * coupon header above it. Each refresh also requests unused coupons. When "GetCouponResultSuccess"
 * carries a non-empty list, the header and its child HeadCouponFragment are built once, made
 * visible and refreshed; an empty list hides the header again. A coupon picked in the header takes
 * priority over the base class coupon id. Footer buttons either start payment through the user's
 * saved pay type or set an order's state to "4".
 */
package com.daltalia.canguan.view.sign;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.pay.Pay;
import com.daltalia.log.Log;
import com.daltalia.model.OrderModel;
import com.daltalia.model.PreferEntialModel;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.OthersServices;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;

public class SignInboundFragment extends BaseSignListFragment {

    /**
     * Child fragment placed inside mHead; null until the header is first built.
     */
    private HeadCouponFragment mFragment;
    private LinearLayout mHead;
    /**
     * Stays true until the header is built, so propertyChange builds the header view and child
     * fragment only once.
     */
    private boolean isShow = true;

    /**
     * The id is stored in the arguments; it becomes the header's view id and the container id for
     * the child fragment transaction.
     */
    public static SignInboundFragment create(int id)
    {
        SignInboundFragment fragment = new SignInboundFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id" , id);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    protected void createListViewHead()
    {
        // getDimension returns pixels as a float, which is truncated to an int for the header
        // height.
        int height = (int)(getActivity().getResources().getDimension(R.dimen.coupon_height));
        mHead = new LinearLayout(getActivity());
        mHead.setId(getArguments().getInt("id"));
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        mHead.setLayoutParams(params);
        mListView.addHeaderView(mHead);
        // The header starts hidden; propertyChange shows it once coupons exist.
        mHead.setVisibility(View.GONE);
        // The child fragment is created with the "CouponDataListUnused" key and added to the
        // header through the id from the arguments.
        getChildFragmentManager().beginTransaction().add(getArguments().getInt("id"), mFragment = HeadCouponFragment.create("CouponDataListUnused")).commit();
    }


    @Override
    protected List<OrderModel> getDataSource() {
        return (List<OrderModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("OrderWtList");
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        // Coupons are requested on every pull-to-refresh; the answer arrives later as the
        // GetCouponResultSuccess event.
        App.getInstance().getService("Other_Service" , OthersServices.class).asyncGetCoupon("0" , 0);
    }

    @Override
    protected boolean getIsVisible()
    {
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);
        if(evt.getPropertyName().equalsIgnoreCase("Order_WtList_Success"))
        {

            getAdapter().notifyDataSetChanged();

            closeLoading();

        }
        else if("GetCouponResultSuccess".equalsIgnoreCase(evt.getPropertyName()))
        {
            // Unchecked cast of the event's new value; a null list is treated like an empty one.
            List<PreferEntialModel> list = (List<PreferEntialModel>)evt.getNewValue();

            if(list != null && list.size()>0)
            {
                if(isShow)
                {
                    createListViewHead();
                    isShow = false;
                }

                mHead.setVisibility(View.VISIBLE);
                mFragment.refresh();
            }
            else if(mHead != null)
            {
                mHead.setVisibility(View.GONE);
                mFragment.refresh();
            }
        }
    }

    @Override
    protected int getDataType() {
        return 0;
    }

    @Override
    protected String getCouponID()
    {

        // A non-empty coupon id chosen in the header fragment wins; otherwise the base class value
        // is used.
        if(mFragment != null)
        {
            String couponID = mFragment.getCouponID();
            if(!TextUtils.isEmpty(couponID))
            {
                return couponID;
            }
        }
        return super.getCouponID();
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        switch (view.getId())
        {
            case R.id.button3:
            {
                //1.送货上门 2.店内自取
                if (view.getTag() != null && view.getTag() instanceof BaseSignListFragment.OrderListAdapter.FootHolder) {
                    OrderModel model = ((BaseSignListFragment.OrderListAdapter.FootHolder) view.getTag()).model;


                    // State 0 with delivery method 2 starts payment for this one order; state 2
                    // with method 1 sets the order state to "4" through upOrState.
                    if (model.mState == 0 && model.mDeliveryMethods == 2) {
                        // orderArray is a field, replaced here by a one-element array holding this
                        // order's id; if encoding fails, the pay call receives an empty string.
                        orderArray = new JSONArray();
                        orderArray.put(model.mOrderID);

                        String o = "";
                        try {
                            o = URLEncoder.encode(orderArray.toString(), "utf-8");
                        } catch (Exception e) {
                            Log.e("err", e);
                        }

                        User user = App.getInstance().getUserService().getCurrentUser();
                        // Calls the async pay method that matches the user's saved pay type; any
                        // other type does nothing.
                        switch (user.mPayType) {
                            case Pay.AliPay:
                                asyncAliPay(o);
                                break;
                            case Pay.UnionPay:
                                asyncUnionPay(o);
                                break;
                            case Pay.WeiXin:
                                asyncWeChatPay(o);
                                break;
                            default:
                                break;
                        }
                    }
                    else if(model.mState == 2 && model.mDeliveryMethods == 1)
                    {
                        upOrState(model.mOrderID , "4");
                    }
                }
            }
            break;
            case R.id.button2:
            {
                if (view.getTag() != null && view.getTag() instanceof BaseSignListFragment.OrderListAdapter.FootHolder) {
                    BaseSignListFragment.OrderListAdapter.FootHolder foot = (BaseSignListFragment.OrderListAdapter.FootHolder) view.getTag();


                    OrderModel model = foot.model;

                    // Button2 pays for state 0 orders with delivery method 1, while button3 covers
                    // method 2.
                    if (model != null && model.mState != 5 && model.mState == 0 && model.mDeliveryMethods == 1) {

                        orderArray = new JSONArray();
                        orderArray.put(foot.model.mOrderID);

                        String o = "";
                        try {
                            o = URLEncoder.encode(orderArray.toString(), "utf-8");
                        } catch (Exception e) {
                            Log.e("err", e);
                        }

                        User user = App.getInstance().getUserService().getCurrentUser();
                        // With no default branch, an unlisted pay type sends nothing.
                        switch (user.mPayType) {
                            case Pay.AliPay:
                                asyncAliPay(o);
                                break;
                            case Pay.UnionPay:
                                asyncUnionPay(o);
                                break;
                            case Pay.WeiXin:
                                asyncWeChatPay(o);
                                break;
                        }
                    }

                }
            }
            break;

        }
    }

}
