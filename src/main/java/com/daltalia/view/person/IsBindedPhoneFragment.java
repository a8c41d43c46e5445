/*
 * Shows the phone bound to the current user and replaces it. init fills mTxtPhone from the user
 * service's current user. onClick rejects a malformed number or the number already shown, and
 * otherwise asyncBindPhone sends the new phone with the user's id and token. On status 1 the
 * current user's mPhone is updated and stored through setUser before going back. Status -991 goes
 * to handleTokenTimeOut, and any other status only toasts the server's msg.
 */
package com.daltalia.view.person;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.log.Log;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.util.T;
import com.daltalia.view.BaseFragment;

import org.json.JSONObject;

/**
 * Shows the phone bound to the account and binds a new one on the server.
 */
public class IsBindedPhoneFragment extends BaseFragment {
    private View mProgressContainer;
    private TextView mTxtPhone;
    private EditText mEditPhone;
    /**
     * onClick sets this value, and both the request and the success branch read it, where it
     * becomes the user's stored phone.
     */
    private String mNewPhone;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_binded_phone;
    }

    @Override
    protected void init() {
        super.init();
        mProgressContainer = findViewById(R.id.progressContainer);
        mTxtPhone = (TextView) findViewById(R.id.txtPhone);
        mEditPhone = (EditText) findViewById(R.id.editPhone);
        findViewById(R.id.btnBindPhone).setOnClickListener(this);
        // The shown phone is also what onClick compares the new number against, so it must be
        // filled here, before any click.
        mTxtPhone.setText(App.getInstance().getUserService().getCurrentUser().mPhone);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnBindPhone) {
            mNewPhone = mEditPhone.getText().toString().trim();
            // Eleven digits beginning with 1, checked after trimming, as on the other account
            // screens.
            if (!mNewPhone.matches("^1\\d{10}$")) {
                mEditPhone.setError("请输入正确的手机号");
            } else if (mNewPhone.equals(mTxtPhone.getText().toString())) {
                mEditPhone.setError("与已绑定的手机号相同");
            } else {
                asyncBindPhone();
            }
        }
    }

    private void asyncBindPhone() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // The current user is read on the background thread when the request is built,
                    // and its id and token are sent as userid and tokenid.
                    User user = App.getInstance().getUserService().getCurrentUser();
                    String url = HanNongSite.generateRequestUrl(
                            "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=bindPhone",
                            new String[] { "phone", mNewPhone, "userid", user.mUserID,
                                    "tokenid", user.mTokenID });
                    result = HanNongSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("BindPhone", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    switch (json.getInt("status")) {
                    // On status 1 the service's user gets the new phone and is passed back to
                    // setUser, so screens that read the current user afterwards see the new
                    // number.
                    case 1:
                        T.showLong(getActivity(), json.optString("msg"));
                        User user = App.getInstance().getUserService().getCurrentUser();
                        user.mPhone = mNewPhone;
                        App.getInstance().getUserService().setUser(user);
                        handleBack();
                        break;
                    // This code treats -991 as an expired token: the server's msg goes to
                    // handleTokenTimeOut, and this screen shows no toast of its own.
                    case -991:
                        handleTokenTimeOut(json.optString("msg"));
                        break;
                    // Any other status leaves this screen open and shows only the server's msg.
                    default:
                        T.showLong(getActivity(), json.optString("msg"));
                        break;
                    }
                } catch (Exception e) {
                    Log.e("BindPhone", e);
                    T.showLong(getActivity(), R.string.server_error);
                } finally {
                    // The overlay is hidden on every path, including after the catch.
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }
}
