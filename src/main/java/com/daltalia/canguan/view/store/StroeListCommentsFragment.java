/*
 * Best-rated-first store list: gives BaseStoreListFragment sort type 1 and the "CommentStoreList"
 * cache entry, and redraws and stops the spinners when the "Pro_Store_CommentsPriority" event
 * arrives.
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
 * 好评优先
 */
public class StroeListCommentsFragment extends BaseStoreListFragment implements AdapterView.OnItemClickListener ,SwipeRefreshLayout.OnRefreshListener,SwipeRefreshLayoutEx.OnLoadListener,Refreshable {

    /**
     * The arguments use the keys StoreFragment passes on, stored with putSerializable, so the int
     * type is boxed.
     */
    public static StroeListCommentsFragment newInstance(int type,String districtid){
        StroeListCommentsFragment fragment = new StroeListCommentsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("type",type);
        bundle.putSerializable("districtid",districtid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getType() {
        return 1;
    }


    @Override
    protected List<StoreModel> getDataSource()
    {
        return (List<StoreModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                .get("CommentStoreList");
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // This override handles only its own event name, so an update meant for the nearest-first
        // tab does not redraw this list here.
        if ("Pro_Store_CommentsPriority".equalsIgnoreCase(event.getPropertyName())) {
            getAdapter().notifyDataSetChanged();
            closeLoading();
        }
    }

}
