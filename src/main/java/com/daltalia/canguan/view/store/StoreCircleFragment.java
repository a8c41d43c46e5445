/*
 * Shows the store circles near the device's location and opens a circle's store list when a row is
 * tapped. A pull-down asks the store service for the first page at offset 0. The load-more footer
 * asks for the next page, using the current cached count as the offset. The adapter holds no data
 * of its own: every call rereads the list cached under "StoreCircleList", so rows change only when
 * the "GetStoreCircleSuccess" event arrives and notifyDataSetChanged runs. The fragment subscribes
 * to store-service events in registerListener and unsubscribes in onDestroyView.
 */
package com.daltalia.canguan.view.store;

import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutCompat.LayoutParams;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.StoreCircleModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.StoreService;
import com.daltalia.util.StringUtils;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * 商圈列表
 */
public class StoreCircleFragment extends BaseResFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener,Refreshable{

    private StoreCircleAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayoutEx mSwipeLayout;
    /**
     * One-shot gate for load(): while true, the next load() starts a first-page request and clears
     * it; only refresh() sets it back to true.
     */
    private boolean mRefresh = true;

    @Override
    protected int getLayoutID() {
        return R.layout.swipe_refresh_storecirclelist_content;
    }

    @Override
    protected void init()
    {
        super.init();
        mListView = (ListView) mRootView.findViewById(R.id.listView);
        // The adapter is kept in mAdapter so propertyChange can call notifyDataSetChanged on it
        // when new data arrives.
        mListView.setAdapter(mAdapter = new StoreCircleAdapter());
        mListView.setOnItemClickListener(this);
        mListView.setDividerHeight(2);
        mSwipeLayout = (SwipeRefreshLayoutEx)mRootView.findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(R.color.red_light, R.color.green_light, R.color.blue_bright, R.color.orange_light);
        // The pull gesture calls onRefresh and the footer calls onLoad; closeLoading stops both
        // indicators together.
        mSwipeLayout.setFooterView(getActivity(),mListView,R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);
    }

    @Override
    protected void registerListener() {
        App.getInstance().getStoreService().addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerListener, so store events stop reaching this fragment once its views
        // are torn down.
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

    public void refreshList() {
        load();
    }

    @Override
    public void refresh() {
        // Raises the gate before loading, so each refresh() starts a new first-page request;
        // refreshList() alone does nothing once load() has cleared the gate.
        super.refresh();
        setRefresh(true);
        refreshList();
    }

    protected void load() {
        if (isRefresh()) {
            // The runnable is queued on the UI thread through the layout, but the gate is cleared
            // at once below, so a second load() before it runs queues no second request.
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

    @Override
    public void onLoad() {
        // The next page starts where the cached list ends: with 20 circles cached, the request
        // uses start id "20". With no cached list or an empty one, no request is sent.
        List<StoreCircleModel> lastMember = (List<StoreCircleModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("StoreCircleList");
        if (lastMember != null && lastMember.size() > 0) {
            String lastStartId = lastMember.size()+"";
            App.getInstance().getService("Store_Service", StoreService.class).asyncGetStoreCircle(App.longitude+"",App.latitude+"", lastStartId);
        }
    }

    @Override
    public void onRefresh() {
        // Offset "0" asks for the first page at the current longitude and latitude.
        App.getInstance().getService("Store_Service", StoreService.class).asyncGetStoreCircle(App.longitude+"",App.latitude+"", "0");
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
        // The model is read from the keyed tag set in getView, not looked up by position. Its
        // delivery mode, id and name become StoreFragment's type, district id and title.
        StoreCircleModel clickModel = (StoreCircleModel) view.getTag(R.id.tag_data);
        jumpTo(com.daltalia.canguan.view.store.StoreFragment.newInstance(clickModel.mDelivers , clickModel.mStoreCircleId, clickModel.mStoreCircleName));
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // Only this event name redraws the list and stops both spinners; other events are left to
        // the superclass.
        if ("GetStoreCircleSuccess".equalsIgnoreCase(event.getPropertyName())) {
            mAdapter.notifyDataSetChanged();
            closeLoading();
        }
    }

    /**
     * Count and items come straight from the cache on every call, so an absent list reads as zero
     * rows and getItem returns null.
     */
    public class StoreCircleAdapter extends BaseAdapter {

        private List<StoreCircleModel> getItems()
        {
            return (List<StoreCircleModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                    .get("StoreCircleList");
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
                // A row is inflated once and its child views are kept in an Item under the plain
                // tag; a recycled row reuses that holder and is rebound below.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.store_circle_item, null);
                item = new Item();
                item.imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
                item.txtCircleName = (TextView) convertView.findViewById(R.id.txtName);
                item.container = (LinearLayout) convertView.findViewById(R.id.manage_container);
                item.txtAddress = (TextView) convertView.findViewById(R.id.txtOrig);
                item.txtType = (TextView) convertView.findViewById(R.id.txtType);
                item.txtDestion = (TextView) convertView.findViewById(R.id.txtDistance);
                convertView.setTag(item);
            } else {
                item = (Item) convertView.getTag();
            }
            StoreCircleModel model = (StoreCircleModel) getItem(position);
            App.getInstance().getImageLoaderService().load(item.imgLogo, model.mStoreCircleUrl);
            item.txtCircleName.setText(model.mStoreCircleName);
            item.txtAddress.setText(model.mStoreCircleAddress);

            // Delivery mode 2 gets the home-delivery label on green, and mode 1 gets the
            // self-pickup label on orange.
            if(2 == model.mDelivers)
            {
                item.txtType.setText("送货上门");
                item.txtType.setBackgroundResource(R.drawable.shape_delivery_green);
            }
            else if(1 == model.mDelivers)
            {
                item.txtType.setText("上门自提");
                item.txtType.setBackgroundResource(R.drawable.shape_delivery_orange);
            }
            item.txtDestion.setText(StringUtils.formatDistance(model.mDistance));
            // The tag strip is rebuilt on every bind, so a recycled row is emptied first;
            // otherwise it would keep the tags of the row it showed before.
            item.container.removeAllViews();
            if(model.mMerTypes != null)
            {
                LinearLayout layout = new LinearLayout(getActivity());
                LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.proj_item_skill_line_mtop);
                layout.setLayoutParams(layoutParams);
                item.container.addView(layout);
                // Backgrounds come by index from the mertype array and text colours from
                // textColorIds, so the first, second and third tags each keep a fixed look.
                TypedArray typedArray = getResources().obtainTypedArray(R.array.mertype);
                int[] textColorIds = {R.color.head_green,R.color.orange, R.color.blue};
                // At most three tags are drawn, matching the three text colours: five types show
                // the first three, and an empty list adds only the blank strip.
                int size = Math.min(3,model.mMerTypes.size());
                for(int i = 0; i < size; i++)
                {
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    // Only the tags after the first get a left margin, which leaves gaps between
                    // tags but none at the start.
                    if(i != 0)
                    {
                        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.proj_item_skill_mleft);
                    }
                    int padding10 = getResources().getDimensionPixelSize(R.dimen.proj_item_skill_padding10);
                    TextView mer = new TextView(getActivity());
                    mer.setLayoutParams(params);
                    mer.setBackgroundResource(typedArray.getResourceId(i,0));
                    mer.setGravity(Gravity.CENTER);
                    mer.setPadding(padding10,0,padding10,0);
                    mer.setText(model.mMerTypes.get(i).mMerName);
                    mer.setTextColor(getResources().getColor(textColorIds[i]));
                    mer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    layout.addView(mer);
                }
            }
            // The model goes under tag_data, kept apart from the holder tag, for onItemClick to
            // read.
            convertView.setTag(R.id.tag_data, model);
            return convertView;
        }

        /**
         * Holds a row's child views so findViewById runs only when the row is inflated.
         */
        class Item {

            ImageView imgLogo;

            TextView txtCircleName;

            TextView txtAddress;

            TextView txtType;

            TextView txtDestion;

            LinearLayout container;

        }
    }
}
