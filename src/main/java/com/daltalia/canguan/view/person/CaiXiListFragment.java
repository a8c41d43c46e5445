/*
 * Lists the cuisines held in the data cache and writes the tapped one into the cached restaurant
 * model. init installs the adapter, remembers the current cuisine ID for highlighting, and asks
 * RestaurantService for the list. The fragment listens to that service from registerListener until
 * onDestroyView. A Pro_CaiXiList event makes the adapter redraw from the "CaiXiList" cache entry.
 */
package com.daltalia.canguan.view.person;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.model.RestaurantModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.RestaurantService;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class CaiXiListFragment extends BaseResFragment implements AdapterView.OnItemClickListener {
	private ListView mListView;

	private RestaurantModel mRestaurantModel;

	private CaiXiAdapter mAdapter;

	/**
	 * This is captured once in init, and rows whose ID equals it get the red_checked background.
	 * Taps do not update it.
	 */
	private String mCaiXiID;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_caixi_list;
	}

	@Override
	protected void init() {
		super.init();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter = new CaiXiAdapter());
		mListView.setOnItemClickListener(this);
		mRestaurantModel = (RestaurantModel) App.getInstance().getDataCacheService()
				.get("BaseInfo");
		mCaiXiID = mRestaurantModel.mCaiXiModel.mCaiXiID;
		// This second lookup replaces the model read just above, so later edits go to whatever
		// DataCache_Service returns for "BaseInfo".
		mRestaurantModel = (RestaurantModel) App.getInstance().getService("DataCache_Service",
				DataCacheService.class).get("BaseInfo");

		App.getInstance().getService("Restaurant_Service", RestaurantService.class).asycGetCaiXiList();
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		App.getInstance().getService("Restaurant_Service", RestaurantService.class).addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		App.getInstance().getService("Restaurant_Service", RestaurantService.class)
				.removePropertyChangeListener(this);
	}

	public class CaiXiAdapter extends BaseAdapter {
		/**
		 * The list is read from the cache on every call rather than held, so the rows follow the
		 * latest cached list. When the entry is absent, the count is 0.
		 */
		private List<RestaurantModel.CaiXiModel> getItems() {
			return (List<RestaurantModel.CaiXiModel>) App.getInstance().getService("DataCache_Service",
					DataCacheService.class).get("CaiXiList");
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
			View container = null;
			// A recycled row already has its views, so only the container is looked up. A new row
			// is inflated from caixi_item.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.caixi_item, null);
				TextView tv = (TextView) convertView.findViewById(R.id.name);
				container = convertView.findViewById(R.id.container);
			} else {
				container = convertView.findViewById(R.id.container);
			}
			RestaurantModel.CaiXiModel model = (RestaurantModel.CaiXiModel) getItem(position);
			// A null item leaves the row's text, tag and background unchanged. The tag set below
			// is what onItemClick reads.
			if (null != model) {
				((TextView) convertView.findViewById(R.id.name)).setText(model.mCaiXiName);
				convertView.setTag(model);
				if (mCaiXiID.equals(model.mCaiXiID)) {
					
					container.setBackgroundResource(R.drawable.red_checked);
				} else {
					container.setBackgroundResource(R.color.white);
				}
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: with the current ID "0", tapping a row whose ID is "1" sets App.isEditInfo and
		// copies "1" and its name into the restaurant model, then pops the back stack. Tapping the
		// row that already matches copies the same values and leaves the flag as it was.
		if (view.getTag() != null && view.getTag() instanceof RestaurantModel.CaiXiModel) {
			RestaurantModel.CaiXiModel model = (RestaurantModel.CaiXiModel) view.getTag();
			if(!mRestaurantModel.mCaiXiModel.mCaiXiID.equals(model.mCaiXiID)){
				App.isEditInfo=true;
			}
			mRestaurantModel.mCaiXiModel.mCaiXiID = model.mCaiXiID;
			mRestaurantModel.mCaiXiModel.mCaiXiName = model.mCaiXiName;
			getFragmentManager().popBackStack();
		}

	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// The event name is compared case-sensitively.
		if ("Pro_CaiXiList".equals(evt.getPropertyName())) {
			mAdapter.notifyDataSetChanged();
		}

	}
}
