/*
 * Drives a restaurant profile form with these fields: name, contact person, ID number, phone, a
 * map-picked address, a payment type chosen in a popup, and three photos. init binds the inherited
 * widgets and fills them from a PerfectDataModel. That model and the widget tags are then kept in
 * step as the user picks an address, a payment type or a photo. submit checks the fields in a
 * fixed order and marks only the first one that fails. submitData builds a URL-encoded request in
 * the background from the widgets, the model and the uploaded image ids, and hands the response to
 * handelResult.
 */
package com.daltalia.canguan.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.log.Log;
import com.daltalia.model.ImageModel;
import com.daltalia.model.PerfectDataModel;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.util.StringUtils;
import com.daltalia.util.T;
import com.daltalia.view.BasePerfectFragment;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

public class PerfectFragment extends BasePerfectFragment {
	/**
	 * Full-screen payment-type chooser built in initPopWin; openPopWin checks it for null before
	 * showing it.
	 */
	private PopupWindow mPopWin;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_perfect_data;
	}

	@Override
	protected void init() {
		super.init();
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mName = (EditText) findViewById(R.id.editRestaurant);
		mContacts = (EditText) findViewById(R.id.editContacts);
		mIDNum = (EditText) findViewById(R.id.editIDNum);
		mPhone = (EditText) findViewById(R.id.editPhone);
		mAddress = (TextView) findViewById(R.id.editAddress);
		mPayType = (EditText) findViewById(R.id.payType);
		// An empty tag means no payment type is chosen yet, and it keeps getTag().toString() in
		// submit from throwing before a choice is made.
		mPayType.setTag("");
		mImgNumFg = (ImageView) findViewById(R.id.imgNumFg);
		// Each photo view's tag holds the file path of its current picture, or "" while the
		// placeholder is shown.
		mImgNumFg.setTag("");
		mImgNumBg = (ImageView) findViewById(R.id.imgNumBg);
		mImgNumBg.setTag("");
		mImgLicense = (ImageView) findViewById(R.id.imgLicense);
		mImgLicense.setTag("");
		// An existing model is kept, so values already saved into it are not replaced by a fresh
		// getDataModel result.
		if (mPerfectDataModel == null) {
			mPerfectDataModel = getDataModel();
		}
		load(mPerfectDataModel);
	}

	/**
	 * 加载
	 */
	private void load(PerfectDataModel model) {
		mName.setText(model.mName);
		mContacts.setText(model.mContacts);
		mIDNum.setText(model.mIDNum);
		// An empty model phone leaves whatever text the phone field already has.
		if (!StringUtils.isEmpty(model.mPhone)) {
			mPhone.setText(model.mPhone);
		}
		mAddress.setText(model.mAddress);
		// A photo is restored only if its path is non-empty and the file still exists; otherwise
		// the placeholder and the "" tag stay.
		if (!TextUtils.isEmpty(model.mImgNumFg)
				&& new File(model.mImgNumFg).exists()) {
			mImgNumFg.setImageDrawable(new BitmapDrawable(getResources(),
					model.mImgNumFg));
			mImgNumFg.setTag(model.mImgNumFg);
		}
		if (!TextUtils.isEmpty(model.mImgNumBg)
				&& new File(model.mImgNumBg).exists()) {
			mImgNumBg.setImageDrawable(new BitmapDrawable(getResources(),
					model.mImgNumBg));
			mImgNumBg.setTag(model.mImgNumBg);
		}
		if (!TextUtils.isEmpty(model.mImgLicense)
				&& new File(model.mImgLicense).exists()) {
			mImgLicense.setImageDrawable(new BitmapDrawable(getResources(),
					model.mImgLicense));
			mImgLicense.setTag(model.mImgLicense);
		}
	}

	@Override
	protected void registerListener() {
		// Every id here must exist in the root view, because a null from findViewById would throw
		// on setOnClickListener.
		int[] ids = { R.id.editAddress, R.id.imgNumFg, R.id.imgNumBg,
				R.id.imgLicense, R.id.btnSubmit, R.id.payTypeContainer,
				R.id.payType, R.id.btnAddress };
		for (int i = 0; i < ids.length; i++) {
			View v = mRootView.findViewById(ids[i]);
			v.setOnClickListener(this);
		}
		super.registerListener();
	}

	@Override
	protected void initPopWin() {
		super.initPopWin();
		mPopWin = new PopupWindow();
		final View mView = getActivity().getLayoutInflater().inflate(
				R.layout.item_pop_pay, null);
		mPopWin.setContentView(mView);
		mPopWin.setWidth(LayoutParams.MATCH_PARENT);
		mPopWin.setHeight(LayoutParams.MATCH_PARENT);
		// The popup covers the whole screen with a translucent black; 0x90 is the alpha byte.
		mPopWin.setBackgroundDrawable(new ColorDrawable(0x90000000));
		mPopWin.setAnimationStyle(R.style.PopupAnimation);
		mPopWin.setOutsideTouchable(true);
		mPopWin.setTouchable(true);
		mPopWin.setFocusable(true);
		mPopWin.update();
		int[] ids = { R.id.alipayContainer, R.id.wechatContainer,
				R.id.unionContainer };
		for (int i = 0; i < ids.length; i++) {
			View view = mView.findViewById(ids[i]);
			view.setOnClickListener(this);
		}
		// The content fills the screen, so this handler decides dismissal itself. On a touch
		// release outside popContainer's bounds, the popup closes; for example, with popContainer
		// top at 600, releasing at y=300 dismisses it. The event coordinates are relative to
		// mView, and getTop and the other bounds are relative to popContainer's parent. Returning
		// true consumes every touch.
		mView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int top = mView.findViewById(R.id.popContainer).getTop();
				int left = mView.findViewById(R.id.popContainer).getLeft();
				int right = mView.findViewById(R.id.popContainer).getRight();
				int bottom = mView.findViewById(R.id.popContainer).getBottom();
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top || y > bottom || x < left || x > right) {
						mPopWin.dismiss();
					}
				}
				return true;
			}

		});
	}

	/**
	 * 打开选择支付方式弹出框
	 */
	private void openPopWin() {
		// The guard stops a second show while the popup is open; it is anchored to the activity's
		// container view at 0,0.
		if (mPopWin != null && !mPopWin.isShowing()) {
			mPopWin.showAtLocation((View) getActivity().findViewById(R.id.container),
					Gravity.NO_GRAVITY, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own ids first; only the ids below are handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.editAddress:
		case R.id.btnAddress:
			openMap();
			break;
		case R.id.payTypeContainer:
		case R.id.payType:
			openPopWin();
			break;
		case R.id.imgNumFg:
			// Remembers which photo slot the picked image belongs to; deleteImage and
			// saveImageToModel act on mCurrentImageView.
			mCurrentImageView = mImgNumFg;
			openTakePhotoWin();
			break;
		case R.id.imgNumBg:
			mCurrentImageView = mImgNumBg;
			openTakePhotoWin();
			break;
		case R.id.imgLicense:
			mCurrentImageView = mImgLicense;
			openTakePhotoWin();
			break;
		case R.id.alipayContainer:
			// The text is what the user sees, and the tag is the code sent as paytype: "0" here,
			// "1" for WeChat, "2" for UnionPay.
			mPayType.setText("支付宝");
			mPayType.setTag("0");
			mPopWin.dismiss();
			break;
		case R.id.wechatContainer:
			mPayType.setText("微信支付");
			mPayType.setTag("1");
			mPopWin.dismiss();
			break;
		case R.id.unionContainer:
			mPayType.setText("银联快捷支付");
			mPayType.setTag("2");
			mPopWin.dismiss();
			break;
		}
	}

	/**
	 * 打开地图
	 */
	private void openMap() {

		// The receiver is registered before moving to MapFragment. It reads Address, Longitude and
		// Latitude from an "Action_Location" broadcast into both the model and the field, then
		// unregisters itself after the first matching broadcast.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if ("Action_Location".equalsIgnoreCase(intent
								.getAction())) {
							String address = intent.getStringExtra("Address");
							String longitude = intent
									.getStringExtra("Longitude");
							String latitude = intent.getStringExtra("Latitude");
							mPerfectDataModel.mAddress = address;
							mAddress.setText(address);
							System.err.println(longitude + ":" + latitude);
							mPerfectDataModel.mLongtitude = longitude;
							mPerfectDataModel.mLatitude = latitude;
							// Clears the "address empty" error left by submit once a real address
							// arrives.
							if (!TextUtils.isEmpty(address)) {
								mAddress.setError(null, null);
							}
							LocalBroadcastManager.getInstance(getActivity())
									.unregisterReceiver(this);
						}
					}
				}, new IntentFilter("Action_Location"));
		jumpTo(MapFragment.create(mPerfectDataModel.mAddress));
	}

	@Override
	protected void deleteImage() {
		super.deleteImage();
		// Puts back the slot's placeholder drawable and clears its path in both the model and the
		// tag, so later loads and submits treat the slot as empty.
		if (mCurrentImageView != null) {
			switch (mCurrentImageView.getId()) {
			case R.id.imgNumFg:
				mCurrentImageView.setImageResource(R.drawable.img_num_fg);
				saveImageToModel(mCurrentImageView, "");
				break;
			case R.id.imgNumBg:
				mCurrentImageView.setImageResource(R.drawable.img_num_bg);
				saveImageToModel(mCurrentImageView, "");
				break;
			case R.id.imgLicense:
				mCurrentImageView.setImageResource(R.drawable.img_lincense);
				saveImageToModel(mCurrentImageView, "");
				break;
			}
		}
	}

	@Override
	protected void saveImageToModel(ImageView view, String path) {
		// Writes the path to the matching model field and view tag together; a view with any other
		// id changes nothing.
		switch (view.getId()) {
		case R.id.imgNumFg:
			mPerfectDataModel.mImgNumFg = path;
			mImgNumFg.setTag(path);
			break;
		case R.id.imgNumBg:
			mPerfectDataModel.mImgNumBg = path;
			mImgNumBg.setTag(path);
			break;
		case R.id.imgLicense:
			mPerfectDataModel.mImgLicense = path;
			mImgLicense.setTag(path);
			break;
		}
	}

	@Override
	protected void submit() {
		// The checks run in order, and at the first failure the field gets an error and is
		// scrolled into view. The ID must be 15 or 18 characters and fully match 15 digits, 18
		// digits, or 17 digits plus x/X, so "11010519491231002X" passes. The phone must be "1"
		// followed by exactly 10 digits, for example "13800138000". showEnterTips runs only when
		// every check passes.
		try {
			String mNameString = mName.getText().toString();
			String mContactssString = mContacts.getText().toString();
			String mIDNumsString = mIDNum.getText().toString();
			String mPhonesString = mPhone.getText().toString();
			String mAddresssString = mAddress.getText().toString();
			String mTypeStr = mPayType.getTag().toString();
			if (TextUtils.isEmpty(mNameString)) {
				mName.setError("餐厅名称不能为空！");
				scrollToView(mName);
			} else if (TextUtils.isEmpty(mContactssString)) {
				mContacts.setError("负责人不能为空！");
				scrollToView(mContacts);
			} else if (TextUtils.isEmpty(mIDNumsString)) {
				mIDNum.setError("身份证不能为空！");
				scrollToView(mIDNum);
			} else if (mIDNumsString.length() != 18
					&& mIDNumsString.length() != 15) {
				mIDNum.setError("身份证为15或18位！");
				scrollToView(mIDNum);
			} else if (!mIDNumsString
					.matches("(\\d{15}|\\d{18}|^\\d{17}[xX]$)")) {
				mIDNum.setError("请输入正确的身份证！");
				scrollToView(mIDNum);
			} else if (TextUtils.isEmpty(mPhonesString)) {
				mPhone.setError("手机号码不能为空！");
				scrollToView(mPhone);
			} else if (!mPhonesString.matches("^1\\d{10}")) {
				mPhone.setError("请输入正确的手机号！");
				scrollToView(mPhone);
			} else if (TextUtils.isEmpty(mAddresssString)) {
				mAddress.setError("餐厅地址不能为空！");
				scrollToView(mAddress);
			} else if (TextUtils.isEmpty(mTypeStr)) {
				mPayType.setError("支付类型不能为空");
				scrollToView(mPayType);
			} else {
				showEnterTips();
			}
		} catch (Exception e) {
			Log.e("", e);
			T.showShort(getActivity(), "提交失败");
		}

	}

	@Override
	protected void submitData(List<ImageModel> images) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread, so the progress view shows before the
				// request starts.
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					// Each text field is URL-encoded as UTF-8, and an empty field is sent as "".
					String mNameString = "";
					if (TextUtils.isEmpty(mName.getText().toString())) {
						mNameString = "";
					} else {
						mNameString = URLEncoder.encode(mName.getText()
								.toString(), "utf-8");
					}
					String mContactssString = "";
					if (TextUtils.isEmpty(mContacts.getText().toString())) {
						mContactssString = "";
					} else {
						mContactssString = URLEncoder.encode(mContacts.getText()
								.toString(), "utf-8");
					}
					String mIDNumsString = "";
					if (TextUtils.isEmpty(mIDNum.getText().toString())) {
						mIDNumsString = "";
					} else {
						mIDNumsString = URLEncoder.encode(mIDNum.getText()
								.toString(), "utf-8");
					}
					String mPhonesString = "";
					if (TextUtils.isEmpty(mPhone.getText().toString())) {
						mPhonesString = "";
					} else {
						mPhonesString = URLEncoder.encode(mPhone.getText()
								.toString(), "utf-8");
					}
					String mAddresssString = "";
					if (TextUtils.isEmpty(mAddress.getText().toString())) {
						mAddresssString = "";
					} else {
						mAddresssString = URLEncoder.encode(mAddress.getText()
								.toString(), "utf-8");

					}
					String lon = mPerfectDataModel.mLongtitude;
					String lat = mPerfectDataModel.mLatitude;

					// "-1" is sent for any slot that has no uploaded image. The tags "fg", "bg"
					// and "lincense" map to fileid1 to fileid3, and a later image with the same
					// tag overwrites an earlier one.
					String fileid1 = "-1";
					String fileid2 = "-1";
					String fileid3 = "-1";
					if (images != null && images.size() > 0) {
						for (int i = 0; i < images.size(); i++) {
							ImageModel model = images.get(i);
							if (model.mTag.equals("fg")) {// 身份证前面
								fileid1 = model.mImgId;
							} else if (model.mTag.equals("bg")) {// 身份证背面
								fileid2 = model.mImgId;
							} else if (model.mTag.equals("lincense")) {// 营业执照
								fileid3 = model.mImgId;
							}
						}
					}
					String mPayTypeStr = mPayType.getTag().toString();
					User user = App.getInstance().getUserService()
							.getCurrentUser();
					// The array alternates parameter name and value for generateRequestUrl;
					// payusers is always "-1".
					String[] _params = { "restaurantname", mNameString,
							"address", mAddresssString, "contract",
							mContactssString, "idnum", mIDNumsString, "phone",
							mPhonesString, "longitude", lon, "latitude", lat,
							"paytype", mPayTypeStr, "payusers", "-1", "fileid1",
							fileid1, "fileid2", fileid2, "fileid3", fileid3,
							"userid", user.mUserID, "tokenid", user.mTokenID };
					String url = HanNongSite.generateRequestUrl(
							"https://203.0.113.10:8080/app/basic/RestaurantInit.do?behavior=InitRestaurant",
							_params);
					// result stays "" if any step throws, and onPostExecute passes it to
					// handelResult on the UI thread.
					result = HanNongSite.getInstance().httpRequest(url);

				} catch (Exception e) {
					Log.e("", e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				handelResult(result);
			}
		}.execute();

	}

	@Override
	protected void jumpToHome() {
		// Switches the MainFragment found by tag to page 0, and does nothing if that fragment is
		// absent.
		MainFragment fragment = (MainFragment) getFragmentManager()
				.findFragmentByTag(MainFragment.Tag);
		if (fragment != null) {
			fragment.pagerChange(0);
		}
	}

	@Override
	protected void jumpToLogin() {
		// App.IsOpenLogin keeps login from being pushed twice; the back stack is emptied before
		// LoginFragment is opened.
		if (!App.IsOpenLogin) {
			removeAllInBackStack(getFragmentManager());
			jumpTo(new LoginFragment());
			App.IsOpenLogin = true;
		}
	}
}
