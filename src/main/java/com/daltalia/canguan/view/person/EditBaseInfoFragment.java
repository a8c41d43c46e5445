package com.daltalia.canguan.view.person;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.BackFragment;
import com.daltalia.SaveTopBackFragment;
import com.daltalia.canguan.R;
import com.daltalia.canguan.pay.Pay;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.log.Log;
import com.daltalia.model.RestaurantModel;
import com.daltalia.model.User;
import com.daltalia.service.BaseService;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.RestaurantService;
import com.daltalia.util.T;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EditBaseInfoFragment extends BaseResFragment implements
		BackFragment, SaveTopBackFragment {

	private RestaurantModel mRestaurantModel;
	private RadioGroup mSexGroup;
	private TextView mTxtUserName, mTxtPhone, mTxtCanGuanName,
			mTxtCanGuanAddress;
	private EditText mTxtName;
	private TextView mTxtCanXi;
	private TextView txtPay;
	private PopupWindow mPopWin;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_base_info_edit;
	}

	@Override
	protected void init() {
		super.init();

		mTxtUserName = (TextView) findViewById(R.id.txtUserName);

		mTxtName = (EditText) findViewById(R.id.txtName);

		mTxtPhone = (TextView) findViewById(R.id.txtPhone);

		mSexGroup = (RadioGroup) findViewById(R.id.sexGroup);

		mTxtCanGuanName = (TextView) findViewById(R.id.editRestaurantName);

		mTxtCanGuanAddress = (TextView) findViewById(R.id.editRestaurantAddress);

		mTxtCanXi = (TextView) findViewById(R.id.txtCanXi);

		txtPay = (TextView) findViewById(R.id.txtPay);

		initPopWin();

		for (int id : new int[] { R.id.btnCancel, R.id.btnSave,
				R.id.caiContainer, R.id.caiContainer2 }) {
			findViewById(id).setOnClickListener(this);
		}

		mRestaurantModel = (RestaurantModel) App.getInstance()
				.getService("DataCache_Service",
						DataCacheService.class).get("BaseInfo");

		loadInfo(mRestaurantModel);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

		String id = mRestaurantModel.mCaiXiModel.mCaiXiID;

		if (id.equals("0")) {
			mTxtCanXi.setText("粤菜");
		} else if (id.equals("1")) {
			mTxtCanXi.setText("川菜");
		} else if (id.equals("2")) {
			mTxtCanXi.setText("湘菜");
		}

	}

	public void loadInfo(final RestaurantModel model) {
		if (model != null) {

			final User user = App.getInstance().getUserService()
					.getCurrentUser();

			mTxtUserName.setText(user.mUserName);

			mTxtName.setText(user.mNickName);

			mSexGroup.check(user.mSex == 0 ? R.id.btnBoy : R.id.btnGirl);

			mTxtPhone.setText(user.mPhone);

			mTxtCanGuanName.setText(model.mRestaurantName);

			mTxtCanGuanAddress.setText(model.mAddress);

			if (model.mPayType == Pay.AliPay) {
				txtPay.setText("支付宝");

				txtPay.setTag("0");

			} else if (model.mPayType == Pay.WeiXin) {
				txtPay.setText("微信支付");

				txtPay.setTag("1");
			} else if (model.mPayType == Pay.UnionPay) {
				txtPay.setText("银联快捷支付");

				txtPay.setTag("2");
			}

			txtPay.setOnClickListener(this);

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
	public void onDestroyView() {
		super.onDestroyView();
		App.getInstance().getService("Restaurant_Service",
				RestaurantService.class).asycGetNowUserResInfo();
	}

	private void openPopWin() {
		if (mPopWin != null && mPopWin.isShowing() == false) {
			mPopWin.showAtLocation((View) getActivity().findViewById(R.id.container),
					Gravity.NO_GRAVITY, 0, 0);
		}
	}

	private void initPopWin() {
		mPopWin = new PopupWindow();

		final View mView = getActivity().getLayoutInflater().inflate(
				R.layout.item_pop_pay, null);

		mPopWin.setContentView(mView);
		mPopWin.setWidth(LayoutParams.MATCH_PARENT);
		mPopWin.setHeight(LayoutParams.MATCH_PARENT);
		mPopWin.setBackgroundDrawable(new ColorDrawable(0x90000000));
		mPopWin.setAnimationStyle(R.style.PopupAnimation);
		mPopWin.setOutsideTouchable(true);
		mPopWin.setTouchable(true);
		mPopWin.setFocusable(true);
		mPopWin.update();

		for (int id : new int[] { R.id.alipayContainer, R.id.wechatContainer,
				R.id.unionContainer }) {
			final View view = mView.findViewById(id);
			view.setOnClickListener(this);
		}

		// Dismiss the popup when a touch ends outside its content area
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final int top = mView.findViewById(R.id.popContainer).getTop();
				final int left = mView.findViewById(R.id.popContainer)
						.getLeft();
				final int right = mView.findViewById(R.id.popContainer)
						.getRight();
				final int bottom = mView.findViewById(R.id.popContainer)
						.getBottom();

				final int x = (int) event.getX();
				final int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top || y > bottom || x < left || x > right) {
						mPopWin.dismiss();
					}
				}

				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);

		switch (v.getId()) {
		case R.id.alipayContainer:

			txtPay.setText("支付宝");
			txtPay.setTag("0");
			mPopWin.dismiss();
			break;

		case R.id.wechatContainer:

			txtPay.setText("微信支付");

			txtPay.setTag("1");

			mPopWin.dismiss();

			break;

		case R.id.unionContainer:

			txtPay.setText("银联快捷支付");

			txtPay.setTag("2");

			mPopWin.dismiss();

			break;

		case R.id.btnCancel:
			showBackTip();
			break;
		case R.id.btnSave:

			final String mTypeStr = txtPay.getTag().toString();

			final String mNickName = mTxtName.getText().toString();

			final String mSexStr;

			switch (mSexGroup.getCheckedRadioButtonId()) {
			case R.id.btnBoy:

				mSexStr = "0";

				break;

			case R.id.btnGirl:

				mSexStr = "1";

				break;

			default:

				mSexStr = "2";

				break;
			}

			if (TextUtils.isEmpty(mNickName)) {
				mTxtName.setError("姓名不能为空");
				break;
			}

			if (TextUtils.isEmpty(mTypeStr)) {
				txtPay.setError("支付类型不能为空");
				break;
			}

			String mResType = mRestaurantModel.mCaiXiModel.mCaiXiID;

			if (TextUtils.isEmpty(mResType))
				mResType = "0";

			final String mResTypeStr = mResType;

			new AlertDialog.Builder(getActivity()).setTitle("是否保存资料")
					.setPositiveButton("保存", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							upLoadChangedInfo(mNickName, mSexStr, mTypeStr,
									mResTypeStr);
						}
					}).setNegativeButton("取消", null).show();

			break;
		case R.id.caiContainer2:
			openPopWin();
			break;

		case R.id.caiContainer: {

			jumpTo(new CaiXiListFragment());

			break;
		}

		default:
			break;
		}
	}

	private boolean showBackTip() {

		if (App.isEditInfo) {
			new AlertDialog.Builder(getActivity())
					.setMessage("是否要放弃对资料的修改")
					.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (getActivity() instanceof SaveTopBackFragment) {
								((SaveTopBackFragment) getActivity())
										.setTopBackFragment(null);
							}
							getFragmentManager().popBackStack();

							App.isEditInfo = false;
						}
					}).setPositiveButton("继续编辑", null).show();
		} else {

			getFragmentManager().popBackStack();
			return false;
		}

		return true;
	}

	public void upLoadChangedInfo(final String nickname, final String sex,
			final String paytype, final String restype) {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = "";

				User user = App.getInstance().getUserService().getCurrentUser();

				try {
					String url = HanNongSite.generateRequestUrl(
							"https://203.0.113.10:8080/api/basic/RestaurantInit.hoyip?behavior=ReplaceResInfo",
							new String[] {
									"nickname",
									URLEncoder.encode(nickname, "utf-8"),
									"sex", sex, "paytype", paytype,
									"restauranttype", restype, "userid",
									user.mUserID, "tokenid", user.mTokenID });

					result = HanNongSite.getInstance().httpRequest(url);

				} catch (Exception e) {
					Log.e("error", e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					final int status = json.optInt("status");
					switch (status) {
					case -991: {
						App.getInstance()
								.getRestaurantService()
								.fire(BaseService.PRO_TOKEN_TIMEOUT,
										json.optString("msg"));
						break;
					}
					case -1: {
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}
					case 1: {
						T.showLong(getActivity(), json.optString("msg"));

						User user = App.getInstance().getUserService()
								.getCurrentUser();
						user.mNickName = nickname;
						user.mSex = Integer.parseInt(sex);
						user.mPayType = Integer.parseInt(paytype);

						App.getInstance().getUserService().setUser(user);
						App.getInstance()
								.getUserService()
								.saveRes(nickname, Integer.parseInt(sex),
										Integer.parseInt(paytype));

						if (getActivity() instanceof SaveTopBackFragment) {
							((SaveTopBackFragment) getActivity())
									.setTopBackFragment(null);
						}
						getFragmentManager().popBackStack();
						break;
					}
					}
				} catch (JSONException e) {
					Log.e("", e);
				}
			}
		};

		task.execute();
	}

	@Override
	public boolean onBackPressed() {

		return false;
	}

	@Override
	public void setTopBackFragment(BackFragment fragment) {

	}

}
