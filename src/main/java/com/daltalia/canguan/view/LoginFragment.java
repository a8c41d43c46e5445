/*
 * Login screen that checks the phone or user name and the password, then logs in on a background
 * AsyncTask and parses the JSON reply. Success stores the user, clears the back stack, shows
 * MainFragment's first page, reloads the shopping cart and broadcasts Action_Login with flag 1;
 * leaving without success broadcasts flag -1 from onDestroyView. Registration is chained in: a
 * local receiver waits for Action_Register and logs in with the returned credentials.
 */
package com.daltalia.canguan.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.shopcar.ShopCarFragment;
import com.daltalia.service.ShopCarService;
import com.daltalia.util.AppUtil;
import com.daltalia.util.T;
import com.daltalia.view.FindpwdVerifyFragment;
import com.daltalia.view.RegisterFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseResFragment {
	public static final String Tag = "LoginFragment.Tag";
	
	private EditText mEditPhone, mEditPasswd;
	private Button mBtnLogin;
	private TextView mBtnRegister, mTxtFindpwd;
	private View mProgressContainer;

	private String mUserName, mPasswd;
	private BroadcastReceiver forgetPasswordReceive;
	private BroadcastReceiver receiver;
	/**
	 * Set just before the success broadcast so onDestroyView does not also send the failure flag.
	 */
	private boolean isOK = false;
	// 本机IMEI
	private String mDeviceid = "";

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_login;
	}

	@Override
	protected void init() {
		super.init();
		
		mProgressContainer = findViewById(R.id.progressContainer);
		mEditPhone = (EditText) findViewById(R.id.editPhone);
		mEditPasswd = (EditText) findViewById(R.id.editPassword);
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// Pre-fills the phone number saved in the user_info preferences; empty if none is stored.
		mEditPhone.setText(sharedPreferences.getString("Phone",""));
		mBtnRegister = (TextView) findViewById(R.id.txtRegister);
		mBtnRegister.setOnClickListener(this);
		mBtnLogin = (Button) findViewById(R.id.btnLogin);
		mBtnLogin.setOnClickListener(this);
		mTxtFindpwd = (TextView) findViewById(R.id.forgetpsw);
		mTxtFindpwd.setOnClickListener(this);
		mDeviceid = AppUtil.getImei(getActivity(), "");

	}

	@Override
	public void onDestroyView() {
		// Clears the flag set by BaseResFragment.jumpToLogin so a later login request can open
		// this screen again.
		App.IsOpenLogin = false;
		if (!isOK) {
			Intent intent = new Intent("Action_Login");
			intent.putExtra("flag", -1);
			LocalBroadcastManager.getInstance(getActivity())
					.sendBroadcast(intent);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		// 忘记密码
		case R.id.forgetpsw:
			FindpwdVerifyFragment fragment = FindpwdVerifyFragment
					.creat("0");
			jumpTo(fragment);
			break;
		case R.id.txtRegister:
			// 注册
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if ("Action_Register".equals(intent.getAction())) {
						boolean result = intent.getBooleanExtra("Result", false);
						if (result) {
							LocalBroadcastManager.getInstance(getActivity())
									.unregisterReceiver(this);

							mUserName = intent.getStringExtra("username");
							mPasswd = intent.getStringExtra("pwd");

							login();
						} else {
							LocalBroadcastManager.getInstance(getActivity())
									.unregisterReceiver(receiver);
						}
					}
				}
			};
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					receiver, new IntentFilter("Action_Register"));

			jumpTo(RegisterFragment.create("0", "3"));
			break;
		case R.id.btnLogin:
			mUserName = mEditPhone.getText().toString();
			mPasswd = mEditPasswd.getText().toString();
			if (TextUtils.isEmpty(mUserName)) {
				T.showLong(getActivity(),
						"请输入用户名或手机号");
				break;
			}

			// matches needs the whole string to match, so this branch takes all-digit strings
			// starting with 1, which must be exactly 11 long: 1 followed by ten digits passes,
			// 1380 fails.
			if (mUserName.matches("^1\\d{1,}")) { // 手机登录
				if (mUserName.length() != 11) {
					T.showLong(getActivity(), "请输入正确的手机号");
					break;
				}
			} else if (mUserName.matches("^[a-zA-Z][a-zA-Z0-9]{1,}$")) {
				if (mUserName.length() < 6 || mUserName.length() > 11) {
					T.showLong(getActivity(),
							"请输入正确的用户名");
					break;
				}
			} else {
				T.showLong(getActivity(),
						"请输入正确的用户名或手机");
				break;
			}

			if (TextUtils.isEmpty(mPasswd)) {
				T.showLong(getActivity(), R.string.input_passwd);
				break;
			}

			// The password is only checked for length here: at least 6 characters.
			if (mPasswd.length() < 6) {
				T.showLong(getActivity(),
						"输入的密码需6位以上");
				break;
			}

			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... voids) {
				// Stays empty when the request throws, so the JSONObject parse in onPostExecute
				// fails and the user sees the login failure toast.
				String result = "";
				try {
					result = App
							.getInstance()
							.getUserService()
							.login(mUserName, mPasswd, "3",
									mDeviceid);
				} catch (Exception e) {
					com.daltalia.log.Log.e("Login", e);
				}
				return result;
			}

			protected void onPostExecute(String result) {

				try {
					JSONObject json = new JSONObject(result);

					// Status 1 means success; any other status shows the server's msg text.
					switch (json.getInt("status")) {
					case 1:
						json = json.getJSONObject("data");
						if (json != null) {
							String userid = json.optString("userid");
							String tokenid = json.optString("tokenid");
							String username = json.optString("username");
							String phone = json.optString("phone");
							String avatar = json.optString("avator");
							String nickname = json.optString("nickname");
							// sex defaults to 2 when absent; the avatar is read from the avator
							// key.
							int sex = json.optInt("sex", 2);
							int roleid = json.optInt("usertype");

							App
									.getInstance()
									.getUserService()
									.initUser(userid, username, nickname,
											phone, sex, tokenid, avatar,
											mDeviceid, roleid, true);
							App.IsOpenLogin = false;

							// The back stack is emptied before MainFragment is looked up and
							// switched to its first page.
							removeAllInBackStack(getFragmentManager());

							MainFragment fragment = ((MainFragment) getFragmentManager()
									.findFragmentByTag(MainFragment.Tag));
							fragment.pagerChange(0);

							// Page 2 of MainFragment is the shopping cart; its current type drives
							// a fresh cart load for the new user.
							ShopCarFragment scFragment = ((ShopCarFragment) fragment
									.getFragments().get(2));
							if (scFragment != null) {
								App.getInstance()
										.getService(
												"ShopCar_Service",
												ShopCarService.class)
										.getShopCar(scFragment.getCurType());
							}

							fragment.asyncVerifyMerReg(null);

							isOK = true;
							Intent intent = new Intent("Action_Login");
							intent.putExtra("flag", 1);
							LocalBroadcastManager.getInstance(getActivity())
									.sendBroadcast(intent);
						}
						break;
					default:
						T.showLong(getActivity(), json.optString("msg"));
						break;
					}
				} catch (JSONException e) {
					com.daltalia.log.Log.e("", e);

					T.showLong(getActivity(), "登录失败");
				} finally {
					// Runs on every outcome, parse errors included, so the progress overlay is
					// hidden once the reply is handled.
					mProgressContainer.setVisibility(View.GONE);
				}
			}
		}.execute();
	}
}
