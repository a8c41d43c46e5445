/*
 * Lets the user pick one of three cuisines by tapping a layout, which marks the chosen one
 * red_checked and the other two red_unchecked. init takes the CaiXiModel from the restaurant model
 * cached under "BaseInfo" and highlights that model's current ID. Each tap writes the tapped
 * layout's tag and a fixed name into that same CaiXiModel object.
 */
package com.daltalia.canguan.view.person;

import android.view.View;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.model.RestaurantModel;
import com.daltalia.service.DataCacheService;

public class CaiListFragment extends BaseResFragment {

	private View mLayoutYue, mLayoutChuan, mLayoutXiang;

	private RestaurantModel.CaiXiModel mCaiXiModel;
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_res_caixi;
	}

	@Override
	protected void init() {
		super.init();
		mLayoutYue = findViewById(R.id.layoutYue);
		mLayoutYue.setOnClickListener(this);
		mLayoutChuan = findViewById(R.id.layoutChuan);
		mLayoutChuan.setOnClickListener(this);
		mLayoutXiang = findViewById(R.id.layoutXiang);
		mLayoutXiang.setOnClickListener(this);
		RestaurantModel mRestaurantModel = (RestaurantModel) App.getInstance().getService("DataCache_Service",
				DataCacheService.class).get("BaseInfo");
		mCaiXiModel = mRestaurantModel.mCaiXiModel;
		// IDs "0", "1" and "2" map to the three layouts. Any other ID leaves all three backgrounds
		// as the layout defined them.
		String id = mCaiXiModel.mCaiXiID;
		if (id.equals("0")) {
			mLayoutYue.setBackgroundResource(R.drawable.red_checked);
			mLayoutChuan.setBackgroundResource(R.drawable.red_unchecked);
			mLayoutXiang.setBackgroundResource(R.drawable.red_unchecked);
		} else if (id.equals("1")) {
			mLayoutChuan.setBackgroundResource(R.drawable.red_checked);
			mLayoutYue.setBackgroundResource(R.drawable.red_unchecked);
			mLayoutXiang.setBackgroundResource(R.drawable.red_unchecked);
		} else if (id.equals("2")) {
			mLayoutXiang.setBackgroundResource(R.drawable.red_checked);
			mLayoutChuan.setBackgroundResource(R.drawable.red_unchecked);
			mLayoutYue.setBackgroundResource(R.drawable.red_unchecked);
		}
	}

	@Override
	public void onClick(View v) {
		// The back view is handled here by popping the back stack, and super.onClick is not
		// called.
		switch (v.getId()) {
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		case R.id.layoutYue:
			mLayoutYue.setBackgroundResource(R.drawable.red_checked);
			mLayoutChuan.setBackgroundResource(R.drawable.red_unchecked);
			mLayoutXiang.setBackgroundResource(R.drawable.red_unchecked);
			// Each layout's tag must be a String, or this cast throws. The ID comes from the tag,
			// while the name is fixed here. Nothing here saves the change, so it lives only in the
			// model object.
			mCaiXiModel.mCaiXiID = (String) v.getTag();
			mCaiXiModel.mCaiXiName = "粤菜";
			break;
		case R.id.layoutChuan:
			mLayoutChuan.setBackgroundResource(R.drawable.red_checked);
			mLayoutYue.setBackgroundResource(R.drawable.red_unchecked);
			mLayoutXiang.setBackgroundResource(R.drawable.red_unchecked);
			mCaiXiModel.mCaiXiID = (String) v.getTag();
			mCaiXiModel.mCaiXiName = "川菜";
			break;
		case R.id.layoutXiang:
			mLayoutXiang.setBackgroundResource(R.drawable.red_checked);
			mLayoutChuan.setBackgroundResource(R.drawable.red_unchecked);
			mLayoutYue.setBackgroundResource(R.drawable.red_unchecked);
			mCaiXiModel.mCaiXiID = (String) v.getTag();
			mCaiXiModel.mCaiXiName = "湘菜";
			break;
		default:
			break;
		}
	}
}
