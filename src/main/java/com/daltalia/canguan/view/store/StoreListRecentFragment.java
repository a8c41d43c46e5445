/*
 * Nearest-first store list: gives BaseStoreListFragment sort type 0 and the "RecentStoreList"
 * cache entry, and redraws and stops the spinners when the "Pro_Store_Recent" event arrives.
 */
package com.daltalia.canguan.view.store;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AdapterView;

import com.daltalia.App;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.StoreModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * 我的商家，离我最近
 */
public class StoreListRecentFragment extends BaseStoreListFragment implements AdapterView.OnItemClickListener ,SwipeRefreshLayout.OnRefreshListener,SwipeRefreshLayoutEx.OnLoadListener,Refreshable {

    /**
     * The arguments use the keys StoreFragment passes on, stored with putSerializable, so the int
     * type is boxed.
     */
    public static StoreListRecentFragment newInstance(int type,String districtid){
        StoreListRecentFragment fragment = new StoreListRecentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type",type);
        bundle.putSerializable("districtid",districtid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getType() {
        return 0;
    }

    @Override
    protected List<StoreModel> getDataSource()
    {
        return (List<StoreModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                .get("RecentStoreList");
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
            // This override handles only its own event name, so an update meant for the best-rated
            // tab does not redraw this list here.
            if ("Pro_Store_Recent".equalsIgnoreCase(event.getPropertyName())) {
                getAdapter().notifyDataSetChanged();
                closeLoading();
            }
    }

}
