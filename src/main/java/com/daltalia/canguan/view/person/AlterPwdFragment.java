/*
 * Validates a three-field password-change form and, once every check passes, sends the change
 * request off the main thread and handles the JSON reply. The change button runs asyncAlterPasswd,
 * and the find-password link opens FindpwdVerifyFragment. The request reads the current user's ID
 * and token when it is sent. A reply status of 1 clears the back stack down to its bottom and
 * opens LoginFragment.
 */
package com.daltalia.canguan.view.person;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.log.Log;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.util.MD5Util;
import com.daltalia.util.T;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.FindpwdVerifyFragment;

import org.json.JSONObject;

public class AlterPwdFragment extends BaseFragment {
	private String mOldpwd, mNewpwd,mReNewpwd;

	private View mProgressContainer;
	
	private EditText mEditOldpwd, mEditNewpwd,mEditReNewpwd;

	private Button mBtnAlterPwd;

	private TextView mBtnFindPwd;
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_safe_alterpwd;
	}

	@Override
	protected void init() {
		super.init();
		mProgressContainer = findViewById(R.id.progressContainer);
		mBtnAlterPwd = (Button) findViewById(R.id.btnAlterPwd);
		mBtnAlterPwd.setOnClickListener(this);
		mBtnFindPwd = (TextView) findViewById(R.id.btnFindPwd);
		mBtnFindPwd.setOnClickListener(this);
		mEditOldpwd = (EditText) findViewById(R.id.editOldPwd);
		mEditNewpwd = (EditText) findViewById(R.id.editNewPwd);
		mEditReNewpwd = (EditText) findViewById(R.id.editReNewPwd);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnAlterPwd:
			asyncAlterPasswd();
			break;
		case R.id.btnFindPwd:
			jumpTo(FindpwdVerifyFragment.creat("1"));
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order and only the first failing one reports. For example, old "abc" with
	 * new "abc12" stops at the length check because 6 > 5, while a new password of exactly six
	 * characters passes it. Equal old and new passwords, or a repeat that differs from the new
	 * one, are reported through T rather than as a field error.
	 */
	private void asyncAlterPasswd() {
		mOldpwd = mEditOldpwd.getText().toString();
		mNewpwd = mEditNewpwd.getText().toString();
		mReNewpwd=mEditReNewpwd.getText().toString();
		if("".equals(mOldpwd)){
			mEditOldpwd.setError(getString(R.string.input_oldpwd));
		}else if("".equals(mNewpwd)){
			mEditNewpwd.setError(getString(R.string.input_newpwd));
		}else if(6 > mNewpwd.length()){
			mEditNewpwd.setError("密码长度必须大于6位");
		}else if("".equals(mReNewpwd)){
			mEditReNewpwd.setError("请再次输入新密码");
		}else if (mOldpwd.equals(mNewpwd)) {
			T.showLong(getActivity(), R.string.samepwd_error);
		}else if(!mReNewpwd.equals(mNewpwd)){
			T.showLong(getActivity(), "2次输入的新密码不相同,请重新输入");
		}else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected void onPreExecute() {
					mProgressContainer.setVisibility(View.VISIBLE);
				};

				@Override
				protected String doInBackground(Void... params) {
					String result = "";
					try {
						User user = App.getInstance().getUserService().getCurrentUser();
						// The old password goes into the request as typed, while the new one goes
						// through MD5Util.getMD5String first. A null current user throws here and
						// lands in the catch.
						String url = HanNongSite
								.generateRequestUrl("https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=chaPwdNoVa", new String[] { "odPwd", mOldpwd, "nPwd",
										MD5Util.getMD5String(mNewpwd), "userid", user.mUserID,
										"tokenid", user.mTokenID });

						result = HanNongSite.getInstance().httpRequest(url);
					} catch (Exception e) {
						Log.e("", e);
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						System.err.println(result);
						JSONObject json = new JSONObject(result);
						int status = json.getInt("status");
						switch (status) {
						case 1:

							T.showLong(getActivity(), json.optString("msg"));
							
							// The back stack drops to its bottom before LoginFragment is pushed.
							backStackBottom();
							jumpTo(new LoginFragment());
							
							break;
							
						default:
							T.showLong(getActivity(), json.optString("msg"));
							break;
						}
					} catch (Exception e) {
						Log.e("", e);
						T.showLong(getActivity(), R.string.server_error);
					} finally {
						// This sits in finally so the progress view is hidden after success, after
						// any other status, and after a parse failure alike.
						mProgressContainer.setVisibility(View.GONE);
					}
				}
			}.execute();
		}

	}
}
