/*
 * Shows a searchable list of special-offer products whose data lives in the shared data cache
 * under "SpecialOfferDataList" and not in the adapter. Pull-down refresh, the first load and every
 * search edit ask the others service for results from start "0". Pull-up load asks with the start
 * set to the number of cached items. The fragment listens for the service's
 * "GetSpecialOfferSuccess" property change, then redraws the list from the cache and stops both
 * spinners. Listeners added in registerListener are removed again in onDestroyView.
 */
package com.daltalia.canguan.view.home;

import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.ProductModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.OthersServices;
import com.daltalia.util.StringUtils;
import com.daltalia.util.TxtUtil;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.custom.SimpleTextWatcher;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.List;

public class SpecialOfferFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,SwipeRefreshLayoutEx.OnLoadListener,Refreshable {
    private EditText mEditSearch;
    private ListView mListView;
    private BaseAdapter mAdapter;

    /**
     * Drives both pull-down refresh and pull-up load-more; init wires both listeners to this
     * fragment.
     */
    private SwipeRefreshLayoutEx mSwipeLayout;//下拉刷新

    private String filter;

    /**
     * Starts true so the first load() runs; load() sets it false, so later calls do nothing until
     * setRefresh(true).
     */
    private boolean mRefresh = true;

    private SimpleTextWatcher mSearchWatcher;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_specialoffer;
    }

    /*初始化控件*/
    @Override
    protected void init() {
        super.init();
        // The adapter is attached before any data arrives; getCount returns 0 while the cache
        // entry is null.
        mListView = (ListView) mRootView.findViewById(R.id.listView);
        mAdapter = new SpecialOfferAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mSwipeLayout = (SwipeRefreshLayoutEx) mRootView.findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(R.color.red_light
                , R.color.green_light
                , R.color.blue_bright
                , R.color.orange_light
        );
        // Footer row shown on the list while a load-more is pending.
        mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);
        mEditSearch = (EditText)findViewById(R.id.editSearch);
        // Called last because load() posts to mSwipeLayout, which must already be assigned.
        refreshList();
    }

    /*添加监听器*/
    @Override
    protected void registerListener() {
        // The text is cleared before the watcher is added, so this reset does not send a search.
        mEditSearch.setText("");
        mEditSearch.addTextChangedListener(getSearchWatcher());
        // Lets propertyChange receive the service's results; onDestroyView removes the same
        // registration.
        App.getInstance().getOthersService().addPropertyChangeListener(this);
        super.registerListener();
    }

    /*销毁监听器*/
    @Override
    public void onDestroyView() {
        mEditSearch.removeTextChangedListener(getSearchWatcher());
        App.getInstance().getOthersService().removePropertyChangeListener(this);
        super.onDestroyView();
    }

    /*搜索*/
    private SimpleTextWatcher getSearchWatcher() {
        // 同一个实例，才能在销毁时移除
        if (mSearchWatcher == null) {
            mSearchWatcher = new SimpleTextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change sends a fresh query from start "0" with the current text
                    // and App's coordinates turned into strings.
                    App.getInstance().getService("Other_Service", OthersServices.class).asyncGetSpecialOffer("0",mEditSearch.getText().toString(),App.latitude+"",App.longitude+"");
                }
            };
        }
        return mSearchWatcher;
    }

    //上拉刷新
    @Override
    public void onLoad() {
        List<ProductModel> productModels = (List) App.getInstance().getService("DataCache_Service",DataCacheService.class).get("SpecialOfferDataList");
        // With no cached list, or an empty one, no further page is requested.
        if(productModels!=null&&productModels.size()>0) {
            // The next page starts after the cached items: with 20 items cached, startid is "20".
            String startid = productModels.size()+"";
            App.getInstance().getService("Other_Service", OthersServices.class).asyncGetSpecialOffer(startid, mEditSearch.getText().toString(), App.latitude + "", App.longitude + "");
        }
    }

    @Override
    public void setRefresh(boolean val){
        mRefresh = val;
    }

    protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
        return mSwipeLayout;
    }

    @Override
    public boolean isRefresh(){
        return mRefresh;
    }

    public void refreshList() {
        load();
    }

    //下拉刷新
    protected void load() {
        if (isRefresh()) {
            // Posting defers the spinner and request until the layout has been laid out, so
            // setRefreshing(true) shows.
            getSwipeRefreshLayout().post(new Runnable() {

                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(true);
                    onRefresh();
                }
            });

            // Runs at once, before the posted runnable, so a second load() in between posts
            // nothing.
            setRefresh(false);
        }
    }

    //下拉刷新
    @Override
    public void onRefresh() {
        // Same request the search watcher sends, so a pull-down keeps the current search text.
        App.getInstance().getService("Other_Service", OthersServices.class).asyncGetSpecialOffer("0",mEditSearch.getText().toString(),App.latitude+"",App.longitude+"");
    }

    @Override
    protected void closeLoading() {
        // The null check covers a call that comes before init has assigned the layout.
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            // Both are cleared because one success event ends either a refresh or a load-more.
            mSwipeLayout.setLoadingMore(false);
        }
    }

    /*Item点击事件为进入店铺*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the model that getView stored on the row under tag_data.
        ProductModel model = (ProductModel) view.getTag(R.id.tag_data);
        jumpTo(StoreGoodFragment.create(model.mTypeDelivery+"",model.mStoreID,model.mStoreName));

    }

    /**
     * Reads the cached list on every call instead of keeping a copy, so notifyDataSetChanged shows
     * whatever the cache holds.
     */
    public class SpecialOfferAdapter extends BaseAdapter {


        private List<ProductModel> getItems() {
            return (List) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                    .get("SpecialOfferDataList");
        }

        @Override
        public int getCount() {
            return getItems() != null ? getItems().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Yields null when the cache has no list.
            return getItems() != null ? getItems().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item;
            // Holder pattern: child views are looked up once per inflated row and reused through
            // the row's tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.product_item, null);
                item = new Item();
                item.mLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
                item.mLogoSpecial = (ImageView) convertView.findViewById(R.id.imgSpecial);
                item.mName = (TextView) convertView.findViewById(R.id.txtName);
                item.mPriceName = (TextView) convertView.findViewById(R.id.txtPriceName);
                item.mStoreName = (TextView) convertView.findViewById(R.id.txtStoreName);
                item.mPrice2 = (TextView) convertView.findViewById(R.id.txtPrice2);
                item.mPrice1 = (TextView) convertView.findViewById(R.id.txtPrice1);
                item.mDelivers = (TextView) convertView.findViewById(R.id.txt_evaluation_type);
                item.mDistance = (TextView) convertView.findViewById(R.id.txt_location);
                convertView.setTag(item);
            } else {
                item = (Item) convertView.getTag();
            }
            // A row is bound only when a model exists for its position.
            ProductModel model = (ProductModel) getItem(position);
            if (model != null) {
                App.getInstance().getImageLoaderService().load(item.mLogo, model.mProductUrl);
                item.mStoreName.setText(model.mStoreName);
                item.mName.setText(model.mProductName);
                // A value of 1 selects the sale layout: sale price in Price1, the struck-through
                // original in Price2, and the special badge shown.
                if(1==model.mIsspecal){
                    // The pattern groups thousands and keeps two decimals: "1234.5" becomes
                    // "1,234.50" and "5" becomes "5.00".
                    String originalprice = new DecimalFormat("###,###,##0.00")
                            .format(Double.parseDouble(model.mProductSlaePrice));
                    item.mPriceName.setText(TxtUtil.addColorSpan(getResources().getColor(R.color.red), "特价:"));
                    item.mPrice1.setText("￥"+originalprice);
                    item.mPrice2.setText(TxtUtil.addStrikeSpan("原价:  ￥"+ new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductPrice))));
                    item.mPrice2.setVisibility(View.VISIBLE);
                    item.mLogoSpecial.setVisibility(View.VISIBLE);
                }else{
                    item.mPriceName.setText("单价:");
                    // Only the amount is coloured red, after a plain "￥".
                    item.mPrice1.setText(TextUtils.concat("￥", TxtUtil.addColorSpan(getResources().getColor(R.color.red), new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductPrice)))));
                    // Hidden explicitly because a recycled row may still show the sale line and
                    // badge.
                    item.mPrice2.setVisibility(View.GONE);
                    item.mLogoSpecial.setVisibility(View.GONE);
                }
                System.err.println(model.mTypeDelivery);
                // Only 2 (home) and 1 (self) set the badge. Any other value clears it.
                if(2==model.mTypeDelivery){
                    item.mDelivers.setText(R.string.delivery_home);
                    item.mDelivers.setBackgroundResource(R.drawable.btn_green_bg);
                }else if(1==model.mTypeDelivery){
                    item.mDelivers.setText(R.string.delivery_self);
                    item.mDelivers.setBackgroundResource(R.drawable.btn_oragne_bg);
                }else{
                    // Clearing text and background matters for recycled rows that last showed a
                    // badge.
                    item.mDelivers.setText("");
                    item.mDelivers.setBackgroundResource(0);
                }
                item.mDistance.setText(StringUtils.formatDistance(model.mDistance));
                // Stored for onItemClick, which opens the product's store.
                convertView.setTag(R.id.tag_data, model);
            }
            return convertView;
        }

        /**
         * Row child views, held in the row's default tag.
         */
        class Item {
            public ImageView mLogo;
            public ImageView mLogoSpecial;
            public TextView mStoreName;
            public TextView mName;
            public TextView mPriceName;
            public TextView mPrice1;
            public TextView mPrice2;
            public TextView mDelivers;
            public TextView mDistance;

        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // The event name is matched case-insensitively; other events only reach super.
        if ("GetSpecialOfferSuccess".equalsIgnoreCase(event.getPropertyName())) {
            mAdapter.notifyDataSetChanged();
            closeLoading();
        }
    }
}
