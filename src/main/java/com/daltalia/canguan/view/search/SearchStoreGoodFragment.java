/*
 * Shows a product list that the user narrows by typing, and lets them pick one product to pass
 * back to whoever listens. `create` wraps the caller's list as the single element of the argument
 * bundle, and `init` unwraps it into `lists`. The text watcher rebuilds `getList` from `lists` on
 * every edit, and the adapter renders only `getList`. Tapping a row's add button raises that
 * product's count, sends it as a local broadcast with action "GetChooseModel", and pops this
 * fragment off the back stack.
 */
package com.daltalia.canguan.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.model.ProductModel;
import com.daltalia.util.TxtUtil;
import com.daltalia.view.custom.SimpleTextWatcher;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SearchStoreGoodFragment extends BaseResFragment {
    private boolean mRefresh = true;

    private SearchStoreAdapter mAdapter;
    /**
     * Full product list taken from the arguments in `init`; the filter only reads it.
     */
    List<ProductModel> lists = new ArrayList<>();
    /**
     * Filtered subset that the adapter displays; it is cleared and refilled on every text change.
     */
    List<ProductModel> getList = new ArrayList<>();
    private ListView mListView;
    private LinearLayout storeCollectLayout1;
    private LinearLayout storeCollectLayout2;
    private EditText editSearch;
    private String filter;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_search_storegood;
    }

    /**
     * The whole list goes in as one element of an outer list, so `init` must read it back as
     * element 0 rather than as the product list itself.
     */
    public static SearchStoreGoodFragment create(List<ProductModel> lists) {
        ArrayList lls = new ArrayList<>();
        lls.add(lists);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", lls);
        SearchStoreGoodFragment fragment = new SearchStoreGoodFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void init() {
        super.init();

        mListView = (ListView) mRootView.findViewById(R.id.listView);
        // The adapter is assigned before the watcher is added, so the watcher's null check always
        // finds it set once `init` has run.
        mListView.setAdapter(mAdapter = new SearchStoreAdapter());

        lists = (List) getArguments().getParcelableArrayList("list").get(0);

        storeCollectLayout1 = (LinearLayout) findViewById(R.id.storeCollectLayout1);
        storeCollectLayout2 = (LinearLayout) findViewById(R.id.storeCollectLayout2);
        editSearch = (EditText) findViewById(R.id.editSearch);
        editSearch.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                // The result is rebuilt from scratch each time, so deleting characters widens the
                // match again instead of filtering the previous result.
                getList.clear();
                if (editSearch.getText().toString().equals("")) {
                    getList.addAll(lists);
                } else {
                    for (int i = 0; i < lists.size(); i++) {
                        // This is a case-sensitive substring test on the product name; typing "鸡"
                        // keeps "鸡腿" and drops "牛排".
                        if (lists.get(i).mProductName.contains(editSearch.getText().toString())) {
                            getList.add(lists.get(i));
                        }
                    }
                }


                // When nothing matches, the list layout is hidden and the second layout is shown
                // in its place.
                if (getList.size() <= 0) {
                    storeCollectLayout1.setVisibility(View.GONE);
                    storeCollectLayout2.setVisibility(View.VISIBLE);
                } else {
                    storeCollectLayout1.setVisibility(View.VISIBLE);
                    storeCollectLayout2.setVisibility(View.GONE);
                }

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        // Setting the text runs the watcher once with an empty filter, so the screen opens with
        // the full list and the right layout visible.
        editSearch.setText("");
    }

    private class SearchStoreAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // `getList` is created with the fragment and never set to null, so this returns 0
            // before the first filter run.
            return getList != null ? getList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getList != null ? getList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item;
            // A new row is inflated and its views looked up only when no recycled view is
            // supplied; recycled rows reuse the holder kept in the view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_item, null);
                item = new Item();
                item.name = (TextView) convertView.findViewById(R.id.txtItemName);
                item.mLogoSpecial = (ImageView)convertView.findViewById(R.id.imgSpecial);
                item.img = (ImageView) convertView.findViewById(R.id.image);
                item.price1 = (TextView) convertView.findViewById(R.id.txtPrice1);
                item.price2 = (TextView) convertView.findViewById(R.id.txtPrice2);
                item.pricename = (TextView)convertView.  findViewById(R.id.priceName);

                item.btnAdd = (TextView) convertView.findViewById(R.id.btnAdd);
                item.btnSub = (TextView) convertView.findViewById(R.id.btnSub);
                item.num = (TextView) convertView.findViewById(R.id.txtNumChange);
               // Each row shows the container with the add and subtract buttons and hides the
               // plain quantity container.
               convertView.findViewById(R.id.numChangeContainer).setVisibility(View. VISIBLE);
               convertView.findViewById(R.id.numContainer).setVisibility(View. GONE);

                convertView.setTag(item);
            } else {
                item = (Item) convertView.getTag();
            }

            ProductModel model = (ProductModel) getItem(position);
            App.getInstance().getImageLoaderService()
                    .load(item.img, model.mProductUrl);
            item.name.setText(model.mProductName);
            // When `mIsspecal` is 1, the sale price is the main price and the regular price is
            // shown struck through. When it is 0, only the regular price is shown. Any other value
            // leaves these views as the recycled row had them.
            if (1 == model.mIsspecal) {
                // The pattern groups thousands and keeps two decimals; "1234.5" becomes "1,234.50"
                // and "0.5" becomes "0.50". A price string that is not numeric throws here.
                String originalprice = new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductSlaePrice));
                item.pricename.setText(TxtUtil.addColorSpan(getResources().getColor(R.color.red),"特价:"));

                item.price1.setText("￥"+originalprice);
                item.price2.setText(TxtUtil.addStrikeSpan("原价:  ￥" + new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductPrice))));
                item.price2.setVisibility(View.VISIBLE);
                item.mLogoSpecial.setVisibility(View.VISIBLE);

            } else  if  (model.mIsspecal == 0) {
                item.pricename.setText("单价:");
                item.price1.setText(TextUtils.concat("￥",  TxtUtil.  addColorSpan(getResources().getColor (R.color.red), new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductPrice)))));
                item.price2.setVisibility(View.GONE);
                item.mLogoSpecial.setVisibility(View.GONE);

            }

            // The listener is set again on every bind so that it refers to this position's model
            // and not to the model of the row the view was recycled from.
            item.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent("GetChooseModel");
                    Bundle bundle = new Bundle();
                    // The count is raised on the shared `ProductModel` object itself before it is
                    // serialized into the broadcast, so the list's copy changes too.
                    model.mProductNum++;
                    bundle.putSerializable("model", model);
                    in.putExtras(bundle);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(in);
                    // The screen closes after a single add, so only one product is picked per
                    // visit.
                    getFragmentManager().popBackStack();
                }
            });

            // Stores the model under a separate key, so the holder kept by `setTag(item)` is not
            // replaced.
            convertView.setTag(R.id.tag_data, model);
            return convertView;
        }

        /**
         * Caches the row's views so that `findViewById` runs only once per inflated row.
         */
        class Item {
            ImageView img;
            TextView btnSub;
            TextView btnAdd;
            TextView price1;
            TextView price2;
            TextView pricename;
            TextView name;
            TextView num;
            ImageView mLogoSpecial;// 特价图标
        }
    }
}
