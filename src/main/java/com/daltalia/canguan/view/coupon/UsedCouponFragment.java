/*
 * Supplies the coupon tab that requests coupons with type 1 and lists whatever the data cache
 * holds under "CouponDataListUsed", while the base fragment does the fetching, paging and row
 * drawing.
 */
package com.daltalia.canguan.view.coupon;

import com.daltalia.App;
import com.daltalia.model.PreferEntialModel;
import com.daltalia.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class UsedCouponFragment extends BaseCouponFragment {
	@Override
	protected int getType() {
		return 1;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<PreferEntialModel> getDataSource() {
		return (List<PreferEntialModel>) App.getInstance()
				.getService("DataCache_Service", DataCacheService.class)
				.get("CouponDataListUsed");
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// Handles the same success event as the base class, redrawing from the cache and stopping
		// both spinners.
		if ("GetCouponResultSuccess".equalsIgnoreCase(event.getPropertyName())) {
			getAdapter().notifyDataSetChanged();
			closeLoading();
		}
	}
}
