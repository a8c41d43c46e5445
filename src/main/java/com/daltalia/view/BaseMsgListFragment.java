/*
 * Shows one message type as a list whose rows come from getDataSource() on every adapter call. The
 * first page loads as soon as the screen is built. A pull-down asks the service for offset "0",
 * and a pull-up asks for the count already held. Events from the service arrive through
 * BaseFragment.propertyChange, where a failure ends here in closeLoading. The listener is added
 * after init and removed when the view goes, so only a screen with a live view hears the service.
 */
package com.daltalia.view;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.model.MsgModel;
import com.daltalia.service.OthersServices;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.util.List;

/**
 * The message list of one type (0 system, 2 order, 3 special) with pull-down refresh and load
 * more. OthersServices.asyncGetMsg writes the type's cache, which getDataSource() reads, and
 * fires the type's event, which the subclass handles. Each row is tagged with its MsgModel.
 */
public abstract class BaseMsgListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayoutEx.OnLoadListener {
    private ListView mListView;
    private SwipeRefreshLayoutEx mSwipeLayout;
    private MsgAdapter mAdapter;

    /**
     * Both the request and the title use this; any value other than 2 or 3 gets the system title.
     */
    protected abstract int getType();

    /**
     * May return null; getCount then shows an empty list.
     */
    protected abstract List<MsgModel> getDataSource();

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_msg_list;
    }

    @Override
    protected void init() {
        super.init();
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        switch (getType()) {
        case 2:
            txtTitle.setText("订单消息");
            break;
        case 3:
            txtTitle.setText("特惠消息");
            break;
        default:
            txtTitle.setText("系统消息");
            break;
        }
        mListView = (ListView) findViewById(R.id.listView);
        // The adapter must be set before setFooterView below, which is given this list view.
        mListView.setAdapter(mAdapter = new MsgAdapter());
        mListView.setOnItemClickListener(this);

        mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(R.color.red_light, R.color.green_light,
                R.color.blue_bright, R.color.orange_light);
        mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);
        // Posting waits until the layout is attached, so the spinner can show. onRefresh is then
        // called directly to start the first load.
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        // Paired with the removal in onDestroyView, so events never reach a screen whose views are
        // gone.
        App.getInstance().getService("Other_Service", OthersServices.class)
                .addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        App.getInstance().getService("Other_Service", OthersServices.class)
                .removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Offset "0" asks for the list from its start.
        App.getInstance().getService("Other_Service", OthersServices.class)
                .asyncGetMsg("0", getType());
    }

    @Override
    public void onLoad() {
        // The offset is the number of rows already held. Example: 20 rows held sends
        // asyncGetMsg("20", type).
        List<MsgModel> models = getDataSource();
        if (models != null && models.size() > 0) {
            App.getInstance().getService("Other_Service", OthersServices.class)
                    .asyncGetMsg(models.size() + "", getType());
        } else {
            // With nothing loaded there is no page to continue from, so the footer indicator just
            // stops.
            closeLoading();
        }
    }

    @Override
    protected void closeLoading() {
        // Guards calls made before init() has found the layout, such as a failure event.
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }

    /**
     * Notifying this adapter redraws the rows from the current getDataSource().
     */
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Does nothing here; the row's MsgModel is in the clicked view's tag.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private class MsgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            List<MsgModel> models = getDataSource();
            return models != null ? models.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Reads the list again, so position must lie within the list as it stands now.
            return getDataSource().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and all three texts and the tag are overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_msg,
                        parent, false);
            }
            MsgModel model = (MsgModel) getItem(position);
            ((TextView) convertView.findViewById(R.id.txtMsgTitle)).setText(model.mTitle);
            ((TextView) convertView.findViewById(R.id.txtMsgTime)).setText(model.mCreatetime);
            ((TextView) convertView.findViewById(R.id.txtMsgContent)).setText(model.mContent);
            // onItemClick reads the model back from this tag.
            convertView.setTag(model);
            return convertView;
        }
    }
}
