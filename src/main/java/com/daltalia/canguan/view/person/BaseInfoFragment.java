/*
 * Shows the current user's account details together with the restaurant's profile.
 * registerListener fills the user fields at once, asks RestaurantService for the restaurant info,
 * and then subscribes to that service. When the service reports GetNowRestaurantInfoSuccess, the
 * model cached under "BaseInfo" is drawn and the progress view is hidden. Showing the fragment
 * again refreshes name and sex, and the edit button opens EditBaseInfoFragment.
 */
package com.daltalia.canguan.view.person;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.pay.Pay;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.model.RestaurantModel;
import com.daltalia.model.User;
import com.daltalia.service.RestaurantService;

import java.beans.PropertyChangeEvent;

public class BaseInfoFragment extends BaseResFragment {
	private View mProgressContainer;

	private TextView mTxtUserName, mTxtName, mTxtPhone, mTxtCanGuanName, 
			mTxtCanGuanAddress, mTxtCanXi, mTxtPayType;

	private TextView mBtnEdit;

	private RadioGroup mSexGroup;

	/**
	 * This holds the model read from the cache on the success event and stays null until that
	 * event arrives.
	 */
	private RestaurantModel mRestaurantModel;
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_base_info;
	}

	@Override
	protected void init() {
		super.init();
		System.err.println(getActivity().getSupportFragmentManager().getBackStackEntryCount()+"zzzzzzzzzzz");
		mProgressContainer = findViewById(R.id.progressContainer);
		mTxtUserName = (TextView) findViewById(R.id.txtUserName);
		mTxtName = (TextView) findViewById(R.id.txtName);
		mTxtPhone = (TextView) findViewById(R.id.txtPhone);
		mSexGroup = (RadioGroup) findViewById(R.id.sexGroup);
		mTxtPayType = (TextView) findViewById(R.id.txtPayType);
		mTxtCanGuanName = (TextView) findViewById(R.id.txtCanGuanName);
		mTxtCanGuanAddress = (TextView) findViewById(R.id.txtCanGuanAddress);
		mTxtCanXi = (TextView) findViewById(R.id.txtCaiXi);
		mBtnEdit = (TextView) findViewById(R.id.btnEdit);
		mBtnEdit.setOnClickListener(this);
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		loadInfo();
		App.getInstance().getService("Restaurant_Service", RestaurantService.class).addPropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// Event names match ignoring case.
		if ("GetNowRestaurantInfoSuccess".equalsIgnoreCase(evt.getPropertyName())) {
			mRestaurantModel = (RestaurantModel) App.getInstance().getDataCacheService()
					.get("BaseInfo");
			loadResInfo(mRestaurantModel);
			mProgressContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only nickname and sex are re-read here, so username and phone keep the values that
		// loadInfo set.
		if (!hidden) {
			User user = App.getInstance().getUserService().getCurrentUser();
			mTxtName.setText(user.mNickName);
			// Sex 0 checks btnBoy and 1 checks btnGirl. Any other value leaves the group's current
			// check in place.
			if (user.mSex == 0) {
				mSexGroup.check(R.id.btnBoy);
			} else if (1 == user.mSex) {
				mSexGroup.check(R.id.btnGirl);
			}
		}
	}

	private void loadInfo() {
		User user = App.getInstance().getUserService().getCurrentUser();
		mTxtUserName.setText(user.mUserName);
		mTxtName.setText(user.mNickName);
		if (user.mSex == 0) {
			mSexGroup.check(R.id.btnBoy);
		} else if (1 == user.mSex) {
			mSexGroup.check(R.id.btnGirl);
		}
		mTxtPhone.setText(user.mPhone);
		// The restaurant fields are filled only when propertyChange later sees the success event,
		// not from this call.
		App.getInstance().getService("Restaurant_Service", RestaurantService.class).asycGetNowUserResInfo();
	}

	private void loadResInfo(RestaurantModel model) {
		// A null model leaves every restaurant field as it was.
		if (model != null) {
			// A pay type other than AliPay, WeiXin or UnionPay leaves the pay label unchanged.
			// Likewise, a cuisine ID other than "0", "1" or "2" below leaves the cuisine label
			// unchanged.
			switch (model.mPayType) {
			case Pay.AliPay:
				mTxtPayType.setText("支付宝");
				break;
			case Pay.WeiXin:
				mTxtPayType.setText("微信支付");
				break;
			case Pay.UnionPay:
				mTxtPayType.setText("银联快捷支付");
				break;

			default:
				break;
			}
			mTxtCanGuanName.setText(model.mRestaurantName);
			mTxtCanGuanAddress.setText(model.mAddress);
			String id = model.mCaiXiModel.mCaiXiID;
			if (id.equals("0")) {
				mTxtCanXi.setText("粤菜");
			} else if (id.equals("1")) {
				mTxtCanXi.setText("川菜");
			} else if (id.equals("2")) {
				mTxtCanXi.setText("湘菜");
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnEdit:
			jumpTo(new EditBaseInfoFragment());
			break;
		default:
			break;
		}
	}
}
