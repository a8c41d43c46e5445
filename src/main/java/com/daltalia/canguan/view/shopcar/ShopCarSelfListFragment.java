/*
 * One cart list, of type 1, whose orders come from the cache under "ShopCarList_Self". It redraws
 * when a "Pro_Type_Shopcar_Self" property event arrives. Its order button requires login, gathers
 * checked products per store, checks that each store total and the displayed total reach 1, and
 * then opens `PayOrderFragment` with those orders.
 */
package com.daltalia.canguan.view.shopcar;

import android.text.TextUtils;
import android.view.View;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.model.OrderModel;
import com.daltalia.model.ProductModel;
import com.daltalia.util.T;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

public class ShopCarSelfListFragment extends BaseShopCarListFragment {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public List<OrderModel> getDataSource() {
        // 登录和未登录 都从自取列表中取数据
        if (App.getInstance().getUserService().isLogin())
            return (List) App.getInstance().getDataCacheService().get("ShopCarList_Self");
        else
            return (List) App.getInstance().getDataCacheService().get("ShopCarList_Self");
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // The base handler runs first, then only this list's own property name, matched ignoring
        // case, triggers the redraw.
        super.propertyChange(evt);
        if ("Pro_Type_Shopcar_Self".equalsIgnoreCase(evt.getPropertyName())) {
            // The adapter may not exist yet when an event arrives, so the redraw is skipped in
            // that case.
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
            // Each `getDataSource` call is a fresh cache lookup; an empty list shows the no-data
            // view and leaves the content view as it was.
            if (getDataSource() != null && getDataSource().size() > 0) {
                mNoDataContent.setVisibility(View.GONE);
                mShopcarContent.setVisibility(View.VISIBLE);
            } else {
                mNoDataContent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnOrder:
                if (!App.getInstance().getUserService().isLogin()) {
                    T.showShort(getActivity(), "需登录后才能支付下单");
                    jumpTo(new LoginFragment());
                    return;
                } else {
                    List<OrderModel> list = new ArrayList<OrderModel>();
                    if(getDataSource() == null){
                        T.showLong(getActivity(),"请至少选择一个商品");
                        return;
                    }
                    for (OrderModel order : getDataSource()) {
                        // A new order per store keeps the cart's own lists untouched while sharing
                        // the product objects; stores with no checked product are left out.
                        OrderModel orderModelCopy = new OrderModel();
                        orderModelCopy.mStoreModel = order.mStoreModel;
                        orderModelCopy.mProductModels = new ArrayList<>();
                        for (ProductModel product : order.mProductModels) {
                            if (product.mCheckFlag == true) {
                                orderModelCopy.mProductModels.add(product);
                            }
                        }
                        if (orderModelCopy.mProductModels.size() > 0) {
                            list.add(orderModelCopy);
                        }
                    }
                    //订单中没有选中的商品
                    if (0 == list.size()) {
                        // Shown when the filtered orders are empty.
                        T.showLong(getActivity(), "请至少选择一个商品");
                        return;
                    }else{
                        //选中的商品的总价
                        int lastIndex = mPriceAll.getText().toString().lastIndexOf("￥");
                        // The total is read back from the label after the last "￥", so "￥12.00"
                        // gives "12.00", and a label without "￥" is kept whole.
                        String  price = mPriceAll.getText().toString().substring(lastIndex+1);
                        for(OrderModel orderModel :list){
                            double  storePrice = 0;
                            // Sale price is used when `mIsspecal` is 1 and list price when it is
                            // 0, each multiplied by `mProductNum`.
                            for(ProductModel model :orderModel.mProductModels){
                                if (model.mIsspecal == 1) {
                                    storePrice += Double.parseDouble(model.mProductSlaePrice) * model.mProductNum;
                                } else if (model.mIsspecal == 0) {
                                    storePrice += Double.parseDouble(model.mProductPrice) * model.mProductNum;
                                }
                            }
                            //以店铺为单位  商品合计金额是否小于1元
                            if((int)storePrice < 1){
                                // Truncating cast: a store summing to 0.80 counts as 0 and blocks
                                // the order, naming that store.
                                T.showLong(getActivity(),"店铺:"+orderModel.mStoreModel.mStoreName+"的总计小于1元");
                                return;
                            }
                        }

                        // Commas are removed before `Double.valueOf`, so "2,000.00" becomes
                        // 2000.0; the emptiness check on the next line tests the text before
                        // commas are removed.
                        String priceTotal = price.replace(",","");
                        //合计金额是否大于1元
                        if(!TextUtils.isEmpty(price) && Double.valueOf(priceTotal)>=1 ){
                            jumpTo(PayOrderFragment.getInstance(list));
                        }else{
                            T.showShort(getActivity(),"选中的商品合计需1元或以上才能下单");
                        }
                    }
                }
                break;
        }
    }
}
