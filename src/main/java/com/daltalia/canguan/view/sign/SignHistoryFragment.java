/*
 * Shows the order history list (data type 1) from the cached "OrderHisList" list and handles the
 * two footer buttons of each order row. When the "Order_HisList_Success" event arrives, the list
 * is redrawn and the loading indicator stops. One button registers a local "Evaluation" receiver
 * and opens the evaluation screen. The other button either deletes the order through the order
 * service or turns the order's products into a JSON array and posts it to the cart endpoint on an
 * AsyncTask. When the cart add succeeds, the main pager moves to page 2 and the cart group
 * matching the delivery method is selected.
 */
package com.daltalia.canguan.view.sign;

import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.shopcar.ShopCarFragment;
import com.daltalia.log.Log;
import com.daltalia.model.OrderModel;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.OrderService;
import com.daltalia.util.T;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignHistoryFragment extends BaseSignListFragment {

    @Override
    protected List<OrderModel> getDataSource() {
        // Reads the shared cache entry "OrderHisList"; the cast is unchecked, so the entry is
        // assumed to hold OrderModel items.
        return (List<OrderModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("OrderHisList");
    }

    @Override
    protected boolean getIsVisible()
    {
        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The base class handles the event first; only the history-list success event is handled
        // here.
        super.propertyChange(evt);

        if(evt.getPropertyName().equalsIgnoreCase("Order_HisList_Success"))
        {
            getAdapter().notifyDataSetChanged();

            closeLoading();
        }
    }

    @Override
    protected int getDataType() {
        // 1 marks the history list; SignInboundFragment returns 0 for its pending list.
        return 1;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        switch (view.getId())
        {
            case R.id.button2: {
                // Footer buttons carry their FootHolder as the tag, and the holder supplies the
                // row's order.
                if (view.getTag() != null && view.getTag() instanceof BaseSignListFragment.OrderListAdapter.FootHolder) {
                    BaseSignListFragment.OrderListAdapter.FootHolder foot = (BaseSignListFragment.OrderListAdapter.FootHolder) view.getTag();

                    OrderModel model = foot.model;

                    // Orders in state 5 are skipped, and so is state 0 with delivery method 1,
                    // which button1 handles by deleting the order; for example, state 0 with
                    // method 2 opens the evaluation screen.
                    if (model != null && model.mState != 5) {
                        if (model.mState != 0 || model.mDeliveryMethods != 1) {
                            // The receiver is registered before navigating, so it is already
                            // listening for "Evaluation" broadcasts once the evaluation screen
                            // opens; each such click registers it again.
                            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("Evaluation"));
                            jumpTo(SignEvaluationFragment.newInstance(model.mStoreModel.mStoreId, model.mDeliveryMethods, model.mOrderID));
                        }
                    }
                }
            }
            break;
            case R.id.button1:
            {

                if (view.getTag() != null && view.getTag() instanceof BaseSignListFragment.OrderListAdapter.FootHolder) {
                    // The chosen order is kept in the mData field because asyncAddShopCar reads it
                    // from there instead of taking it as a parameter.
                    mData = ((BaseSignListFragment.OrderListAdapter.FootHolder) view.getTag()).model;

                    if (mData != null) {
                        // State 0 with delivery method 1 deletes the order and shows the progress
                        // overlay; any other combination, for example state 3 with method 2,
                        // re-adds the order's products to the cart with ordertype "2".
                        if (mData.mState == 0 && mData.mDeliveryMethods == 1)
                        {
                            App.getInstance().getService("Order_Service" , OrderService.class).asyncDelOrder(this , mData.mOrderID);

                            progressContainer.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            asyncAddShopCar(mData.mDeliveryMethods+"");
                        }

                    }
                }
            }
            break;
        }
    }



    /**
     * Builds one JSON object per product holding tmerid, nums and the given ordertype, then sends
     * the array to the cart endpoint in the background. mData must already be set; a null or empty
     * product list shows a toast and sends nothing. An exception while filling the array is only
     * logged, so the objects added before it are still sent.
     */
    private void asyncAddShopCar(final String ordertype)
    {
        final JSONArray mOrderjson = new JSONArray();
        if(mData.mProductModels == null || mData.mProductModels.size() <= 0)
        {
            T.showLong(getActivity() , "当前选择的商品为空！");
            return;
        }
        else
        {
            try
            {
                for(int i = 0 ; i<mData.mProductModels.size() ; i++)
                {
                    JSONObject obj = new JSONObject();
                    obj.put("tmerid",mData.mProductModels.get(i).mTmerID);
                    obj.put("nums",mData.mProductModels.get(i).mProductNum);
                    obj.put("ordertype",ordertype);//1-配送 2-自提
                    mOrderjson.put(obj);
                }


            }
            catch (Exception e)
            {
                Log.e("error",e);
            }
        }

        // onPreExecute and onPostExecute run on the main thread, so the progress overlay is shown
        // before the request and hidden in finally whatever the outcome.
        new AsyncTask<Void,Void,String>()
        {
            @Override
            protected void onPreExecute()
            {
                progressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Stays empty if encoding or the request throws; the empty string then fails JSON
                // parsing in onPostExecute.
                String result = "";
                User user = App.getInstance().getUserService().getCurrentUser();

                try
                {

                    // The order array is URL-encoded as UTF-8 for the orderjson parameter and sent
                    // with the current user's id and token.
                    String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/app/order/shopcar.hoyip?behavior=AddToCar" ,new String[]{
                            "orderjson",URLEncoder.encode(mOrderjson.toString(), "utf-8"),
                                    "userid",user.mUserID,
                                "tokenid",user.mTokenID});

                    result = HanNongSite.getInstance().httpRequest(url);

                }
                catch (Exception e)
                {
                    Log.e("error",e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result)
            {
                try
                {
                    JSONObject json = new JSONObject(result);
                    // optInt gives 0 for a missing status; 0 matches neither case, so nothing is
                    // shown.
                    int status = json.optInt("status");
                    switch (status)
                    {
                        case -1:
                        {
                            T.showLong(getActivity(), json.optString("msg"));
                        }
                        break;
                        case 1:
                        {
                            T.showLong(getActivity(), json.optString("msg"));
                            // Stops before using the fragment manager if this fragment is no
                            // longer attached, because the result can arrive after the user has
                            // left the page.
                            if (!isAdded()) // 已离开本页
                            {
                                break;
                            }

                            MainFragment fragment = (MainFragment)getFragmentManager().findFragmentByTag(MainFragment.Tag);
                            if(fragment != null)
                            {
                                fragment.pagerChange(2);
                                // Index 2 of MainFragment's fragments is cast to ShopCarFragment,
                                // matching the pager page just selected.
                                ShopCarFragment shopCarFragment = (ShopCarFragment)fragment.getFragments().get(2);
                                if(shopCarFragment != null)
                                {
                                    // ordertype "1" selects cart group 1 and "2" selects group 0;
                                    // any other value leaves the group as it is.
                                    switch (Integer.parseInt(ordertype))
                                    {
                                        case 1:
                                            shopCarFragment.groupChange(1);
                                            break;
                                        case 2:
                                            shopCarFragment.groupChange(0);
                                            break;
                                    }

                                }
                            }
                        }
                        break;

                    }

                }
                catch (JSONException e)
                {
                    // A malformed or empty response ends here and shows a short busy toast.
                    Log.e("", e);
                    T.showShort(getActivity(), "系统繁忙");
                }
                finally
                {
                    progressContainer.setVisibility(View.GONE);
                }

            }

        }.execute();

    }

}
