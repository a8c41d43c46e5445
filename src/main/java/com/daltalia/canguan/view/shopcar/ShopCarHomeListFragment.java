/*
 * One cart list, of type 2, whose orders come from the cache under "ShopCarList_Home". It redraws
 * when a "Pro_Type_Shopcar_Home" property event arrives. Its order button requires login, collects
 * checked products into per-store orders, and opens `FillOrderFragment` only if every store's
 * total and the displayed grand total are at least 1.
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

public class ShopCarHomeListFragment extends BaseShopCarListFragment {
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public List<OrderModel> getDataSource() {
        // Both branches read the same key, so login state does not change the data source.
        if (App.getInstance().getUserService().isLogin())
            return (List) App.getInstance().getDataCacheService().get("ShopCarList_Home");
        else
            return (List) App.getInstance().getDataCacheService().get("ShopCarList_Home");
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if ("Pro_Type_Shopcar_Home".equalsIgnoreCase(evt.getPropertyName())) {
            getAdapter().notifyDataSetChanged();
            // An empty or missing list shows the no-data view but leaves the cart content's
            // visibility unchanged.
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
                    T.showShort(getActivity(), "需登录后才能立即下单");
                    jumpTo(new LoginFragment());
                    return;
                } else {
                    List<OrderModel> list = new ArrayList<OrderModel>();
                    // A missing cache entry is treated the same as having nothing selected.
                    if(getDataSource() == null){
                        T.showLong(getActivity(),"请至少选择一个商品");
                        return;
                    }
                    for (OrderModel order : getDataSource()) {
                        // Each store gets a new order holding only its checked products, which are
                        // the same product objects as in the cart; stores with none checked are
                        // dropped.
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
                        // Reached when no store has a checked product.
                        T.showLong(getActivity(), "请至少选择一个商品");
                        return;
                    }else{

                        //选中的商品的总价
                        int lastIndex = mPriceAll.getText().toString().lastIndexOf("￥");
                        // Takes the text after the last "￥", so "合计:￥1,234.50" gives "1,234.50".
                        // If there is no "￥", `lastIndexOf` returns -1 and the whole text is kept.
                        String  price = mPriceAll.getText().toString().substring(lastIndex+1);
                        for(OrderModel orderModel :list){
                            // Each store is summed from the models, not from the displayed text:
                            // sale price times count when `mIsspecal` is 1, regular price times
                            // count when it is 0, and nothing for other values.
                            double  storePrice = 0;
                            for(ProductModel model :orderModel.mProductModels){
                                if (model.mIsspecal == 1) {
                                    storePrice += Double.parseDouble(model.mProductSlaePrice) * model.mProductNum;
                                } else if (model.mIsspecal == 0) {
                                    storePrice += Double.parseDouble(model.mProductPrice) * model.mProductNum;
                                }
                            }
                            //以店铺为单位  商品合计金额是否小于1元
                            if((int)storePrice < 1){
                                // The `(int)` cast truncates the total, so 0.99 becomes 0 and is
                                // rejected while 1.50 passes. The first failing store stops the
                                // whole order.
                                T.showLong(getActivity(),"店铺:"+orderModel.mStoreModel.mStoreName+"的总计小于1元");
                                return;
                            }
                        }

                        // Grouping commas are stripped before parsing, so "1,234.50" becomes
                        // "1234.50". Text that is still not numeric throws when parsed.
                        String priceTotal = price.replace(",","");
                        //合计金额是否大于1元
                        if(!TextUtils.isEmpty(priceTotal) && Double.parseDouble(priceTotal)>=1 ){
                            jumpTo(FillOrderFragment.getInstance(list));
                        }else{
                            T.showShort(getActivity(),"选中的商品合计需1元或以上才能下单");
                        }
                    }

                }
                break;
        }
    }
}
