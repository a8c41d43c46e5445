/*
 * Shows one coupon list in a ListView wrapped in a swipe layout that offers pull-to-refresh and a
 * load-more footer. Subclasses give only a request type and a cached list, and the adapter reads
 * that list again on every call, so it holds no data of its own. init builds the list and starts
 * the first fetch through load, which posts a runnable that turns on the spinner and calls
 * onRefresh. onRefresh and onLoad ask the others service for coupons. A "GetCouponResultSuccess"
 * property event from that service then redraws the list and closes both spinners.
 */
package com.daltalia.canguan.view.coupon;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.listener.Refreshable;
import com.daltalia.model.PreferEntialModel;
import com.daltalia.service.OthersServices;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class BaseCouponFragment extends BaseResFragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayoutEx.OnLoadListener, Refreshable {
	/**
	 * Fetch gate: load requests data only while this is true and then clears it, so repeated load
	 * calls send nothing until setRefresh(true) is called again, as refresh does.
	 */
	private boolean mRefresh = true;
	protected abstract int getType();
	protected abstract List<PreferEntialModel> getDataSource();

	private ListView mListView;
	private CouponBaseAdapter mAdapter;

	private SwipeRefreshLayoutEx mSwipeLayout;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_person_coupon;
	}

	@Override
	protected void init() {
		super.init();
		mListView = (ListView) mRootView.findViewById(R.id.listView);
		// The adapter pulls its rows from getDataSource, so notifyDataSetChanged is enough to show
		// new cache contents.
		mListView.setAdapter(mAdapter = new CouponBaseAdapter());
		mListView.setOnItemClickListener(this);

		//设置ListView divider
		mListView.setDividerHeight(2);
		
		mSwipeLayout = (SwipeRefreshLayoutEx) mRootView.findViewById(R.id.swipe_refresh);
		// Set snipper colour
		mSwipeLayout.setColorSchemeResources(R.color.red_light,
				R.color.green_light, R.color.blue_bright, R.color.orange_light);
		// Set footer view
		mSwipeLayout.setFooterView(getActivity(), mListView,
				R.layout.listview_footer);
		// Set listener
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		//set initial load or not
		this.setRefresh(true);
		refreshList();
	}

	@Override
	protected void registerListener() {
		// Subscribes to the others service so coupon results reach propertyChange.
		App.getInstance().getOthersService().addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		// Unsubscribes before the view is torn down, so later result events stop reaching this
		// fragment's views.
		App.getInstance().getOthersService().removePropertyChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void setRefresh(boolean val) {
		this.mRefresh = val;
	}

	@Override
	public boolean isRefresh() {
		return this.mRefresh;
	}

	protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
		return mSwipeLayout;
	}
	/**
	 * Item Adapter
	 *
	 */
	@SuppressLint("ResourceAsColor")
	class CouponBaseAdapter extends BaseAdapter {
		/**
		 * Reads the subclass list on each call. A null list counts as zero rows in getCount, and
		 * getItem returns null for it.
		 */
		private List<PreferEntialModel> getItems(){
			return BaseCouponFragment.this.getDataSource();
		}
		
		@Override
		public int getCount() {
			return getItems()!=null?getItems().size():0;
		}

		@Override
		public Object getItem(int position) {
			return getItems()!=null?getItems().get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item;
			// Only rows whose preferentialtype is "0" reuse a recycled view. Every other row gets
			// a fresh inflated layout and, because the branch below fills only type "0", keeps the
			// layout's default texts.
			if (convertView == null || !((PreferEntialModel) getItem(position)).preferentialtype.equals("0")) {
				item = new Item();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.fragment_coupon_item, null);
				item.txtCoupon1 = (TextView) convertView
						.findViewById(R.id.txtCoupon1);		//立减
				item.txtCoupon2 = (TextView) convertView
						.findViewById(R.id.txtCoupon2);		//满
				item.txtCoupon3 = (TextView) convertView
						.findViewById(R.id.txtCoupon3);		//使用规则
				item.txtCoupon4 = (TextView) convertView
						.findViewById(R.id.txtCoupon4);		//红包状态
				item.txtCoupon5 = (TextView) convertView
						.findViewById(R.id.txtCoupon5);		//有时间限制
				item.txtCoupon6 = (TextView) convertView
						.findViewById(R.id.txtCoupon6);		//优惠立减
				item.cbSelect = (CheckBox) convertView
						.findViewById(R.id.cbSelect);
				convertView.setTag(item);
			}else {
				item = (Item) convertView.getTag();
			}
			
			PreferEntialModel model=(PreferEntialModel) getItem(position);
			if (model.preferentialtype.equals("0")) 
			{
				// The amounts arrive as decimal strings and are floored, so for example "25.8"
				// becomes 25. The give value fills txtCoupon1, 4 and 6, and the achieve value
				// fills txtCoupon2 and 3.
				int achieveInt = (int) Math.floor(Double.valueOf(model.achieve));
				int giveInt = (int) Math.floor(Double.valueOf(model.give));
				
				item.txtCoupon1.setText(giveInt+"");
				
				item.txtCoupon2.setText(achieveInt+"");
				item.txtCoupon3.setText(achieveInt+"");
				
				item.txtCoupon4.setText(giveInt+"");
				
				String begin = "",end= "";
				// Parses both times with the pattern "yyyy-MM-dd HH:mm:ss" and re-renders them as
				// month and day only. If a parse fails, that string and any after it stay empty,
				// so a bad createtime shows just "-".
				try {
					//格式化时间
							SimpleDateFormat dateformat1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							SimpleDateFormat dateformat2=new SimpleDateFormat("MM月dd日");

							Date date;
							date = dateformat1.parse(model.createtime);
							begin = (dateformat2.format(date));
							
							date = dateformat1.parse(model.expiress);
							end = (dateformat2.format(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				item.txtCoupon5.setText(begin+"-"+end);	
				item.txtCoupon6.setText(giveInt+"");
				// The selection checkbox is hidden in this list.
				item.cbSelect.setVisibility(View.GONE);
				
				// Overwrites the amount in txtCoupon4 with a coloured status label for states "0",
				// "1" and "2". Any other state keeps the give amount on the layout's default
				// background.
				if (model.state.equals("0")) 
				{
					item.txtCoupon4.setBackgroundColor(Color.parseColor("#FF6666"));
					item.txtCoupon4.setText("未使用");
				}else if(model.state.equals("1"))
				{
					item.txtCoupon4.setBackgroundColor(Color.parseColor("#66CDCC"));
					item.txtCoupon4.setText("已使用");
				}
				else if(model.state.equals("2"))
				{
					item.txtCoupon4.setBackgroundColor(Color.parseColor("#CCCCCC"));
					item.txtCoupon4.setText("已过期");
				}
			}
			return convertView;
		}
		class Item {
			TextView txtCoupon1;
			TextView txtCoupon2;
			TextView txtCoupon3;
			TextView txtCoupon4;
			TextView txtCoupon5;
			TextView txtCoupon6;
			LinearLayout layoutCoupon1;
			CheckBox cbSelect;
		}

	}

	/**
	 * Goes through load, so nothing is fetched unless the refresh flag is set.
	 */
	public void refreshList() {
		load();
	}

	@Override
	public void refresh() {
		super.refresh();
		this.setRefresh(true);
		this.refreshList();
	}
	protected void load()
	{
		if (isRefresh()) {
			// Posting defers the spinner and the request to the view's message queue. The gate is
			// cleared at once, before the runnable runs, so a second load in between does not
			// queue another fetch.
			getSwipeRefreshLayout().post(new Runnable() {
				@Override
				public void run() {
					getSwipeRefreshLayout().setRefreshing(true);
					onRefresh();
				}
			});
			
			this.setRefresh(false);
		}
	}
	@Override
	public void onLoad() {
		// The number of rows already cached is used as the start offset. For example, 20 loaded
		// coupons send "20". An empty or missing list sends no request.
		List<PreferEntialModel> lastMember = getDataSource();
		if (lastMember != null && lastMember.size() > 0) {
			String lastStartId=lastMember.size()+"";
			App.getInstance().getService("Other_Service", OthersServices.class).asyncGetCoupon(lastStartId, this.getType());
		}
	}

	@Override
	public void onRefresh() {
		// Offset "0" asks for the list from its first entry.
		App.getInstance().getService("Other_Service", OthersServices.class).asyncGetCoupon("0", this.getType());
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// The event carries no coupon type, so every coupon fragment still registered redraws its
		// own list whenever any coupon request succeeds.
		if ("GetCouponResultSuccess".equalsIgnoreCase(event.getPropertyName())) {
			mAdapter.notifyDataSetChanged();
			closeLoading();
		}
	}
	
	@Override
	protected void closeLoading() {
		// The null check covers calls that come before init has found the swipe layout.
		if (this.mSwipeLayout != null) {
			this.mSwipeLayout.setRefreshing(false);
			this.mSwipeLayout.setLoadingMore(false);
		}
	}

	public CouponBaseAdapter getAdapter() {
		return mAdapter;
	}
}
