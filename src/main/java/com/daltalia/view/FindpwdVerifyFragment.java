/*
 * Resets an account's password from a phone number. init() wires the button to onClick, which
 * checks the phone, the new password's length and its repeat, and marks the first field that
 * fails. Only when all three pass does asyncFindPwd send the phone and the MD5 of the new
 * password. Whenever the reply parses, its msg is toasted, and on status 1 the Mode argument given
 * to creat picks where to go next. onClick sets mPhone and mNewPwd and the background task reads
 * them, so they hold the values from the last valid click.
 */
package com.daltalia.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.daltalia.canguan.R;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.log.Log;
import com.daltalia.service.HanNongSite;
import com.daltalia.util.MD5Util;
import com.daltalia.util.T;

import org.json.JSONObject;

/**
 * Sets a new password for the account of a phone. Mode "0" is opened from the login screen and
 * goes back to it; mode "1" is opened from the change-password screen and then asks for a new
 * login, like a changed password does there.
 */
public class FindpwdVerifyFragment extends BaseFragment {
    private View mProgressContainer;
    private EditText mEditPhone, mEditNewPwd, mEditReNewPwd;
    private String mPhone, mNewPwd;

    /**
     * Mode is read only after a successful reset: "1" pops to the stack's bottom and opens a new
     * login screen, and any other value, null included, just goes back.
     */
    public static FindpwdVerifyFragment creat(String mode) {
        FindpwdVerifyFragment fragment = new FindpwdVerifyFragment();
        Bundle args = new Bundle();
        args.putString("Mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_findpwd;
    }

    @Override
    protected void init() {
        super.init();
        mProgressContainer = findViewById(R.id.progressContainer);
        mEditPhone = (EditText) findViewById(R.id.editPhone);
        mEditNewPwd = (EditText) findViewById(R.id.editNewPwd);
        mEditReNewPwd = (EditText) findViewById(R.id.editReNewPwd);
        findViewById(R.id.btnFindPwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnFindPwd) {
            mPhone = mEditPhone.getText().toString().trim();
            mNewPwd = mEditNewPwd.getText().toString();
            // Eleven digits beginning with 1, checked after trimming: 13800000001 passes, while
            // 1380000000 (ten digits) or 23800000001 fails.
            if (!mPhone.matches("^1\\d{10}$")) {
                mEditPhone.setError("请输入正确的手机号");
            } else if (mNewPwd.length() < 6) {
                mEditNewPwd.setError("密码长度必须大于6位");
            } else if (!mNewPwd.equals(mEditReNewPwd.getText().toString())) {
                mEditReNewPwd.setError("2次输入的新密码不相同");
            } else {
                asyncFindPwd();
            }
        }
    }

    private void asyncFindPwd() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // The overlay stays until the finally block in onPostExecute hides it, after
                // success and after failure alike.
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // If the request throws, result stays empty, and new JSONObject("") then throws in
                // onPostExecute, which ends in the server error toast.
                String result = "";
                try {
                    // Only the MD5 of the new password goes into the request, together with the
                    // phone that onClick stored before starting this task.
                    String url = HanNongSite.generateRequestUrl(
                            "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=findPwd",
                            new String[] { "phone", mPhone, "nPwd", MD5Util.getMD5String(mNewPwd) });
                    result = HanNongSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("FindPwd", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    T.showLong(getActivity(), json.optString("msg"));
                    // getInt throws when status is missing and lands in the catch. Any status
                    // other than 1 leaves this screen open with the server's msg already shown.
                    if (json.getInt("status") == 1) {
                        // Mode "1" pops everything above the bottom before pushing the new
                        // LoginFragment, so the login screen sits directly over the bottom and
                        // none of the account screens remain below it.
                        if ("1".equals(getArguments().getString("Mode"))) {
                            backStackBottom();
                            jumpTo(new LoginFragment());
                        } else {
                            // Any other mode returns to the screen that opened this one, which is
                            // the login screen in mode "0".
                            handleBack();
                        }
                    }
                } catch (Exception e) {
                    Log.e("FindPwd", e);
                    T.showLong(getActivity(), R.string.server_error);
                } finally {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }
}
