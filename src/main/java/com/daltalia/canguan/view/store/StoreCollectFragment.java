/*
 * Shows the stores the logged-in user has collected, each with logo, name, address, star rating,
 * delivery mode and distance, and opens a store's goods page on tap. With no user logged in, init
 * hides the list layout, shows a prompt whose button opens the login screen, and never creates the
 * list, adapter or swipe layout. When logged in, requests go to the store service with a start
 * offset and the adapter rereads the "StoreCollectDataList" cache entry. The
 * "GetCollectStoreSuccess" event then redraws the list and stops the spinners.
 */
package com.daltalia.canguan.view.store;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.StoreModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.StoreService;
import com.daltalia.util.StringUtils;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * 收藏店铺
 */
public class StoreCollectFragment extends BaseFragment implements AdapterView.OnItemClickListener ,SwipeRefreshLayout.OnRefreshListener,SwipeRefreshLayoutEx.OnLoadListener,Refreshable {
    private StoreCollectAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayoutEx mSwipeLayout;
    /**
     * One-shot gate for load(): the first load() sends a request and clears it, and nothing in
     * this class sets it back to true.
     */
    private boolean mRefresh = true;
    private LinearLayout layout1, layout2;
    private ImageView gotologin;


    @Override
    protected int getLayoutID() {
        return R.layout.fragment_store_collect;
    }

    @Override
    protected void init() {
        super.init();
        // Login state is checked only here, so the chosen layout stays as it is until init runs
        // again.
        if (App.getInstance().getUserService().isLogin()) {
            mListView = (ListView) findViewById(R.id.listView);
            mListView.setAdapter(mAdapter = new StoreCollectAdapter());
            mListView.setOnItemClickListener(this);
            mListView.setDividerHeight(2);
            mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
            mSwipeLayout.setColorSchemeResources(R.color.red_light, R.color.green_light, R.color.blue_bright, R.color.orange_light);
            mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setOnLoadListener(this);
            // The gate starts true, so this sends the first-page request as soon as the list is
            // set up.
            refreshList();
        }else{
            layout1 = (LinearLayout) findViewById(R.id.storeCollectLayout1);
            layout2 = (LinearLayout) findViewById(R.id.storeCollectLayout2);
            // layout1 holds the list and layout2 the login prompt; only one is visible at a time.
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
            gotologin = (ImageView) findViewById(R.id.gotologin);
            gotologin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                 StoreCollectFragment   .this.jumpTo(new LoginFragment());
                }

            });
        }
    }

    @Override
    protected void registerListener() {
        App.getInstance().getStoreService().addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        App.getInstance().getStoreService().removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void setRefresh(boolean val) {
        mRefresh = val;
    }

    @Override
    public boolean isRefresh() {
        return mRefresh;
    }

    protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
        return mSwipeLayout;
    }

    protected ListView getListView() {
        return mListView;
    }

    public void refreshList() {
        load();
    }

    protected void load() {
        if (isRefresh()) {
            // The runnable runs later on the UI thread, while the gate is cleared at once, so
            // repeated calls before it runs add no requests.
            getSwipeRefreshLayout().post(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(true);
                    onRefresh();
                }
            });
            setRefresh(false);
        }
    }

    /**
     * Unlike the store-circle list, this does not raise the gate, so it sends no new request of
     * its own.
     */
    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onLoad() {
        // The next page starts at the cached count: with 10 stores cached, the request uses start
        // id "10". An absent or empty cache sends nothing.
        List<StoreModel> lastMember = (List<StoreModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("StoreCollectDataList");
        if (lastMember != null && lastMember.size() > 0) {
            String lastStartId = lastMember.size() + "";
            App.getInstance().getService("Store_Service", StoreService.class).asyncStoreCollection(lastStartId);
        }
    }

    @Override
    public void onRefresh() {
        App.getInstance().getService("Store_Service", StoreService.class).asyncStoreCollection("0");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StoreModel clickModel = (StoreModel) view.getTag(R.id.tag_data);
        // The delivery mode is passed to StoreGoodFragment.create as a string, together with the
        // store id and name.
        jumpTo(com.daltalia.canguan.view.store.StoreGoodFragment.create(clickModel.mDelivers + "", clickModel.mStoreId, clickModel.mStoreName));
    }

    @Override
    protected void closeLoading() {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        if ("GetCollectStoreSuccess".equalsIgnoreCase(event.getPropertyName())) {
            // mAdapter stays null when init took the logged-out branch, so this check keeps the
            // event from failing there.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            closeLoading();
        }
    }

    class StoreCollectAdapter extends BaseAdapter {

        private List<StoreModel> getItems() {
            return (List<StoreModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                    .get("StoreCollectDataList");
        }

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = null;
            if (convertView == null) {
                // Rows reuse the order_evaluation_head layout; the view ids below belong to that
                // layout.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_evaluation_head, null);
                item = new Item();
                item.ImgStoreCircleAvtor = (ImageView) convertView.findViewById(R.id.img_evaluation);
                item.TxtCircleName = (TextView) convertView.findViewById(R.id.txt_evaluation_name);
                item.TxtAddress = (TextView) convertView.findViewById(R.id.txt_evaluation_adress);
                item.txtDestion = (TextView) convertView.findViewById(R.id.txt_location);
                item.ratingBar = (RatingBar) convertView.findViewById(R.id.rb_star);
                item.deliversTextView = (TextView) convertView.findViewById(R.id.txt_evaluation_type);
                convertView.setTag(item);
            } else {
                item = (Item) convertView.getTag();
            }
            StoreModel model = (StoreModel) getItem(position);
            // A null model leaves the row as it was and sets no tag_data.
            if (model != null) {
                App.getInstance().getImageLoaderService().load(item.ImgStoreCircleAvtor, model.mStoreUrl);
                item.TxtCircleName.setText(model.mStoreName);
                item.TxtAddress.setText(model.mStoreAddress);
                // mStoreLevel is parsed as a whole number, so a non-numeric level throws
                // NumberFormatException. Levels below zero show as zero stars: -1 gives 0, while 4
                // gives 4.
                int i=Integer.valueOf(model.mStoreLevel);
                item.ratingBar.setRating(i>0?i:0);

                if (2 == model.mDelivers) {
                    item.deliversTextView.setText("送货上门");
                    item.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_green);
                } else if (1 == model.mDelivers) {
                    item.deliversTextView.setText("上门自提");
                    item.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_orange);
                } else {
                    item.deliversTextView.setText("");
                    item.deliversTextView.setBackgroundResource(0);
                }
                item.txtDestion.setText(StringUtils.formatDistance(model.mDistance));
                // onItemClick reads the model from this tag, not from the list position.
                convertView.setTag(R.id.tag_data, model);
            }
            return convertView;
        }

        public class Item {

            ImageView ImgStoreCircleAvtor;

            TextView TxtCircleName;

            TextView TxtAddress;



            TextView txtDestion;

            RatingBar ratingBar;
            TextView deliversTextView;

            StoreModel model;

        }
    }
}
