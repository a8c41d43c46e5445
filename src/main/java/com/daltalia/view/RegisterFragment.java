/*
 * Creates an account from a phone number and password and reports the outcome by local broadcast.
 * onClick validates the three fields and starts register(), which sends the phone, the MD5 of the
 * password and the Type argument. On status 1 register() sets mRegistered, broadcasts Result true
 * with the phone and the password as typed, and goes back. onDestroyView broadcasts Result false
 * while mRegistered is unset, so a screen that closes without registering still reports an
 * outcome.
 */
package com.daltalia.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.daltalia.canguan.R;
import com.daltalia.log.Log;
import com.daltalia.service.HanNongSite;
import com.daltalia.util.MD5Util;
import com.daltalia.util.T;

import org.json.JSONObject;

/**
 * Registers an account with a phone and a password. It reports through the local broadcast
 * "Action_Register": Result true with username and pwd after a registration, false when the
 * screen closes without one.
 */
public class RegisterFragment extends BaseFragment {
    private View mProgressContainer;
    private EditText mEditPhone, mEditPasswd, mEditRePasswd;
    private String mPhone, mPasswd;
    /**
     * This flag is set only on status 1 in onPostExecute. It is what stops onDestroyView from
     * sending a false result after the true one.
     */
    private boolean mRegistered = false;

    /**
     * @param mode "0" when opened from the login screen (the only caller)
     * @param type the user type the account is made for ("3" = restaurant)
     */
    public static RegisterFragment create(String mode, String type) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        // Type is read in the background task and sent to the server as usertype.
        args.putString("Type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_register;
    }

    @Override
    protected void init() {
        super.init();
        mProgressContainer = findViewById(R.id.progressContainer);
        mEditPhone = (EditText) findViewById(R.id.editPhone);
        mEditPasswd = (EditText) findViewById(R.id.editPassword);
        mEditRePasswd = (EditText) findViewById(R.id.editRePassword);
        findViewById(R.id.btnRegister).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnRegister) {
            mPhone = mEditPhone.getText().toString().trim();
            mPasswd = mEditPasswd.getText().toString();
            String rePasswd = mEditRePasswd.getText().toString();
            // This is the same check the other account screens use: eleven digits beginning with
            // 1, after trimming.
            if (!mPhone.matches("^1\\d{10}$")) {
                mEditPhone.setError("请输入正确的手机号");
            } else if (mPasswd.length() < 6) {
                // Passwords shorter than six characters stop here, and six or more go on to the
                // repeat check.
                mEditPasswd.setError("输入的密码需6位以上");
            } else if (!mPasswd.equals(rePasswd)) {
                mEditRePasswd.setError("2次输入的密码不相同");
            } else {
                register();
            }
        }
    }

    private void register() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // usertype comes from the Type argument, and the password is sent only as its
                    // MD5 here, while the broadcast below carries it as typed.
                    String url = HanNongSite.generateRequestUrl(
                            "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=register",
                            new String[] { "phone", mPhone, "pwd", MD5Util.getMD5String(mPasswd),
                                    "usertype", getArguments().getString("Type") });
                    result = HanNongSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("Register", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The server's msg is toasted on success and on failure alike, before status
                    // is read.
                    T.showLong(getActivity(), json.optString("msg"));
                    if (json.getInt("status") == 1) {
                        // This is set before handleBack, so onDestroyView sees the registration
                        // whenever it runs afterwards and skips the false broadcast.
                        mRegistered = true;
                        Intent intent = new Intent("Action_Register");
                        intent.putExtra("Result", true);
                        // The receiver gets the phone as username and the password as typed rather
                        // than its MD5.
                        intent.putExtra("username", mPhone);
                        intent.putExtra("pwd", mPasswd);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        handleBack();
                    }
                } catch (Exception e) {
                    Log.e("Register", e);
                    T.showLong(getActivity(), R.string.server_error);
                } finally {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        // When the view is destroyed before any successful reply, for example when the user goes
        // back, Result false is sent, so the Action_Register receiver hears an outcome in either
        // case.
        if (!mRegistered) {
            Intent intent = new Intent("Action_Register");
            intent.putExtra("Result", false);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        super.onDestroyView();
    }
}
