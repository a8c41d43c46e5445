/*
 * Provides a base for store lists: it puts a ListView inside a swipe-refresh layout, draws each
 * StoreModel through a reused row holder, and loads pages through the store service. Subclasses
 * supply the list and the type sent with each request. Pull-to-refresh requests stores from offset
 * "0", and load-more uses the current list size as the start offset; both send the app's
 * longitude, latitude and the "districtid" argument. The "type" and "districtid" arguments must be
 * set, because getView, the loaders and item clicks read them. The fragment listens to the store
 * service from registerListener until onDestroyView.
 */
package com.daltalia.canguan.view.store;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.StoreModel;
import com.daltalia.service.StoreService;
import com.daltalia.util.StringUtils;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.util.List;

public abstract class BaseStoreListFragment extends BaseResFragment
        implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayoutEx.OnLoadListener,
        Refreshable {


    private ListView mListView;
    private RecentAdapter mAdapter;
    private SwipeRefreshLayoutEx mSwipeLayout;
    /**
     * Lets only the first load() start an automatic refresh; load clears it afterwards.
     */
    private boolean mRefresh = true;


    public RecentAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.swipe_refresh_list_content;
    }

    public class RecentAdapter extends BaseAdapter {

        protected class Item {
            StoreModel model;
            ImageView ImgStoreCircleAvtor;
            TextView TxtCircleName;
            TextView TxtAddress;
            TextView txtDestion;
            TextView deliversTextView;
            RatingBar ratingBar;
        }

        /**
         * The adapter keeps no copy of the data; each call reads the subclass list, so
         * notifyDataSetChanged shows changes made to that list.
         */
        private List<StoreModel> getItems() {
            return getDataSource();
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

            Item item;


            if (convertView == null) {
                // The holder is stored as the view tag, so recycled rows skip the findViewById
                // lookups.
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

            if (model != null) {

                App.getInstance().getImageLoaderService().load(item.ImgStoreCircleAvtor, model.mStoreUrl);
                item.TxtCircleName.setText(model.mStoreName); // 门店名字
                item.TxtAddress.setText(model.mStoreAddress); // 详细地址
                // Levels below 1 show 0 stars; for example, a level of 4 shows 4 stars.
                int i = Integer.valueOf(model.mStoreLevel); // 评分
                item.ratingBar.setRating((i > 0 ? i : 0));

                // Type 1 shows the orange self-pickup badge and type 2 the green home-delivery
                // badge; any other type leaves whatever label the recycled row already had.
                if (getArguments().getInt("type") == 1) {
                    item.deliversTextView.setText("上门自提");
                    item.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_orange);
                } else if (getArguments().getInt("type") == 2) {
                    item.deliversTextView.setText("送货上门");
                    item.deliversTextView.setBackgroundResource(R.drawable.shape_delivery_green);
                }

                item.txtDestion.setText(StringUtils.formatDistance(model.mDistance));

                // The model is stored under R.id.tag_data, apart from the holder tag, so
                // onItemClick can read it from the clicked row.
                convertView.setTag(R.id.tag_data, model);
            }

            return convertView;
        }
    }


    @Override
    protected void init() {
        super.init();

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter = new RecentAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(2);
        mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(R.color.red_light, R.color.green_light, R.color.blue_bright, R.color.orange_light);
        // The footer layout and the onLoad listener provide the load-more path next to onRefresh.
        mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);

        // Starts the first refresh through load(), which acts only while mRefresh is true.
        refreshList();
    }



    @Override
    protected void registerListener() {
        App.getInstance().getStoreService().addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView()
    {
        App.getInstance().getStoreService().removePropertyChangeListener(this);
        super.onDestroyView();
    }


    public void setRefresh(boolean val) {
        this.mRefresh = val;
    }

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
            // Posting delays the refreshing indicator and the request until the layout runs its
            // queued work.
            getSwipeRefreshLayout().post(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(true);
                    onRefresh();
                }
            });
            // Cleared right after posting, so later refreshList calls do nothing until
            // setRefresh(true) is called.
            setRefresh(false);
        }
    }

    @Override
    public void onLoad() {

        final List<StoreModel> lastMember = getDataSource();
        if (lastMember != null && lastMember.size() > 0) {
            // The start offset is the number of stores already loaded; for example, 20 loaded
            // stores request from "20". With a null or empty list no request is sent, and the
            // loading indicator is not stopped here.
            final String lastStartId = lastMember.size() + "";
            App.getInstance().
                    getService("Store_Service", StoreService.class).
                    asyncGetStore(App.longitude + "",
                            App.latitude + "",
                            lastStartId,
                            getArguments().getString("districtid"), getType());
        }
    }


    @Override
    public void onRefresh() {
        // Offset "0" asks for the first page again, so the result replaces the list from the
        // start.
        App.getInstance().
                getService("Store_Service", StoreService.class).
                asyncGetStore(App.longitude + "",
                        App.latitude + "",
                        "0",
                        getArguments().getString("districtid"), getType());

    }

    @Override
    protected void closeLoading() {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reads the model that getView stored under tag_data and opens that store's goods screen,
        // passing the type argument as a string.
        StoreModel clickModel = (StoreModel) view.getTag(R.id.tag_data);

        jumpTo(StoreGoodFragment.create(getArguments().getInt("type") + "", clickModel.mStoreId, clickModel.mStoreName));


    }

    /**
     * Supplied by subclasses; the adapter treats a null list as empty.
     */
    protected abstract List<StoreModel> getDataSource();
    protected abstract int getType();
}
