package com.daltalia.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.service.BaseService;
import com.daltalia.util.T;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base of every screen. All screens live in R.id.container of the activity: jumpTo hides the
 * screen on top and adds the new one on the back stack, so the hidden screen gets
 * onHiddenChanged(false) when it comes back.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, PropertyChangeListener {
    protected View mRootView;
    /** The activity's manager; jumpTo still needs it after this screen was popped. */
    private FragmentManager mManager;

    protected abstract int getLayoutID();

    /** The title's string id for R.id.txtTitle, 0 for none. */
    protected int getTitleResID() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mManager = getActivity().getSupportFragmentManager();
        mRootView = inflater.inflate(getLayoutID(), container, false);
        init();
        registerListener();
        return mRootView;
    }

    /** Looks up the views; runs after the layout is inflated. */
    protected void init() {
        View title = findViewById(R.id.txtTitle);
        if (title instanceof TextView && getTitleResID() != 0) {
            ((TextView) title).setText(getTitleResID());
        }
        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(this);
        }
    }

    /** Registers on the services; runs after init(). */
    protected void registerListener() {
    }

    protected View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    /** Reloads the screen's data. */
    public void refresh() {
    }

    /** Stops the screen's loading indicators. */
    protected void closeLoading() {
    }

    /** The activity's manager, which holds the screens in R.id.container. */
    private FragmentManager getScreenManager() {
        return getActivity() != null ? getActivity().getSupportFragmentManager() : mManager;
    }

    protected void jumpTo(Fragment f) {
        FragmentManager fm = getScreenManager();
        // A pop asked for just before (backStackBottom, removeAllInBackStack) runs first, so the
        // screen hidden below is the one really on top.
        fm.executePendingTransactions();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment top = fm.findFragmentById(R.id.container);
        if (top != null && !top.isHidden()) {
            ft.hide(top);
        }
        if (this != top && isAdded() && !isHidden() && getFragmentManager() == fm) {
            ft.hide(this);
        }
        ft.add(R.id.container, f);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    protected void replace(Fragment f) {
        replace(f, null);
    }

    protected void replace(Fragment f, String tag) {
        replace(f, R.id.container, tag);
    }

    protected void replace(Fragment f, int layoutID, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(layoutID, f, tag);
        ft.commitAllowingStateLoss();
    }

    /** Pops every screen on the back stack, back to the bottom one. */
    protected void backStackBottom() {
        FragmentManager fm = getScreenManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Pops the whole back stack. The pop runs later, so the caller may still use the manager. */
    protected void removeAllInBackStack(FragmentManager fm) {
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Goes back one screen. */
    protected void handleBack() {
        getScreenManager().popBackStack();
    }

    protected void jumpToLogin() {
        if (!App.IsOpenLogin) {
            backStackBottom();
            jumpTo(new LoginFragment());
            App.IsOpenLogin = true;
        }
    }

    protected void jumpToHome() {
        MainFragment fragment = (MainFragment) getScreenManager().findFragmentByTag(MainFragment.Tag);
        if (fragment != null) {
            fragment.pagerChange(0);
        }
    }

    protected void handleTokenTimeOut(String msg) {
        T.showShort(getActivity(), msg);
        jumpToLogin();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            handleBack();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (BaseService.PRO_TOKEN_TIMEOUT.equals(event.getPropertyName())) {
            handleTokenTimeOut((String) event.getNewValue());
        } else if (BaseService.PRO_FAIL.equals(event.getPropertyName())) {
            closeLoading();
        }
    }
}
