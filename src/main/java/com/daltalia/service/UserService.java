/*
 * Keeps the logged-in user in mUser and mirrors its fields to the private SharedPreferences file
 * "user_info". setUser writes both copies; initUser builds a User, calls setUser, then stores
 * DeviceID, RoleID and IsLogin. getCurrentUser rebuilds mUser lazily from the file when it is null
 * and IsLogin is true. login and logout only return the server's raw text and store nothing.
 */
package com.daltalia.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltalia.App;
import com.daltalia.model.User;

import java.io.IOException;

/**
 * The logged-in user, kept in memory and in the SharedPreferences "user_info".
 */
public class UserService extends BaseService {
    private static final String PREFS = "user_info";

    private User mUser;

    private SharedPreferences getPrefs() {
        return App.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Logs in; returns the server's reply text. */
    public String login(String username, String password, String type, String deviceId) throws IOException {
        // Username, password and device id are encoded; type is sent as given.
        String url = HanNongSite.generateRequestUrl(
                "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=login",
                new String[] { "username", encode(username), "pwd", encode(password), "type", type,
                        "deviceid", encode(deviceId) });
        // Blocks the calling thread until the reply text is read, and throws IOException on
        // failure.
        return HanNongSite.getInstance().httpRequest(url);
    }

    /** Logs out on the server; returns its reply text. */
    public String logout(String userId, String tokenId) throws IOException {
        String url = HanNongSite.generateRequestUrl(
                "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=logout",
                new String[] { "userid", userId, "tokenid", tokenId });
        return HanNongSite.getInstance().httpRequest(url);
    }

    /**
     * The User built here never gets mPayType, so setUser writes that field's default over any
     * PayType already stored. DeviceID, RoleID and IsLogin go in a second commit after setUser's.
     */
    public void initUser(String userid, String username, String nickname, String phone, int sex, String tokenid,
            String avatar, String deviceId, int roleid, boolean isLogin) {
        User user = new User();
        user.mUserID = userid;
        user.mUserName = username;
        user.mNickName = nickname;
        user.mPhone = phone;
        user.mSex = sex;
        user.mTokenID = tokenid;
        user.mAvatar = avatar;
        setUser(user);
        getPrefs().edit()
                .putString("DeviceID", deviceId)
                .putInt("RoleID", roleid)
                .putBoolean("IsLogin", isLogin)
                .commit();
    }

    /** The logged-in user, null when logged out. */
    public User getCurrentUser() {
        // A non-null mUser is returned even when IsLogin is false. Example: after setUser alone,
        // isLogin is true until the process restarts, then false, because setUser never writes
        // IsLogin.
        if (mUser == null && getPrefs().getBoolean("IsLogin", false)) {
            SharedPreferences sp = getPrefs();
            User user = new User();
            user.mUserID = sp.getString("UserID", "");
            user.mTokenID = sp.getString("TokenID", "");
            user.mUserName = sp.getString("UserName", "");
            user.mNickName = sp.getString("NickName", "");
            user.mPhone = sp.getString("Phone", "");
            // When nothing is stored, Sex becomes 2 and PayType becomes 0.
            user.mSex = sp.getInt("Sex", 2);
            user.mPayType = sp.getInt("PayType", 0);
            user.mAvatar = sp.getString("avatar", "");
            mUser = user;
        }
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
        getPrefs().edit()
                .putString("UserID", user.mUserID)
                .putString("TokenID", user.mTokenID)
                .putString("UserName", user.mUserName)
                .putString("NickName", user.mNickName)
                .putString("Phone", user.mPhone)
                .putInt("Sex", user.mSex)
                .putInt("PayType", user.mPayType)
                .putString("avatar", user.mAvatar)
                .commit();
    }

    public boolean isLogin() {
        // May rebuild the user from preferences as a side effect.
        return getCurrentUser() != null;
    }

    /** Whether the server has verified the restaurant's data. */
    public boolean isVerify() {
        return getPrefs().getBoolean("Verify", false);
    }

    public void saveVerify(boolean verify) {
        getPrefs().edit().putBoolean("Verify", verify).commit();
    }

    public void savePayType(int payType) {
        // Preferences are updated even when no user is in memory, so a later rebuild picks up the
        // value.
        if (mUser != null) {
            mUser.mPayType = payType;
        }
        getPrefs().edit().putInt("PayType", payType).commit();
    }

    public void saveRes(String nickname, int sex, int payType) {
        // Preferences are updated even when no user is in memory, so a later rebuild picks up
        // these values.
        if (mUser != null) {
            mUser.mNickName = nickname;
            mUser.mSex = sex;
            mUser.mPayType = payType;
        }
        getPrefs().edit()
                .putString("NickName", nickname)
                .putInt("Sex", sex)
                .putInt("PayType", payType)
                .commit();
    }

    /** Logs the user out locally. The phone stays for the next login. */
    public void clearUser() {
        mUser = null;
        SharedPreferences sp = getPrefs();
        // Both values are read before clearing, because clear() drops everything the editor did
        // not put back. Since ShowGuide defaults to true, a flag that was never set stays true.
        String phone = sp.getString("Phone", "");
        boolean showGuide = sp.getBoolean("ShowGuide", true);
        sp.edit().clear()
                .putString("Phone", phone)
                .putBoolean("ShowGuide", showGuide)
                .commit();
    }

    /** True until the guide has been shown once. */
    public boolean isShowGuide() {
        // Because clearUser keeps ShowGuide, logging out does not show the guide again.
        return getPrefs().getBoolean("ShowGuide", true);
    }

    public void setShowGuide(boolean show) {
        getPrefs().edit().putBoolean("ShowGuide", show).commit();
    }
}
