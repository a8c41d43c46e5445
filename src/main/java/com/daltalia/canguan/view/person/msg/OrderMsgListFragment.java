/*
 * Shows the order message list, reading its rows from the data cache under "MsgOrderList" and
 * redrawing the list when a "Pro_Msg_Order" change event arrives, after the base class has handled
 * it. Tapping a row opens the sign details for that message's order. This happens straight away
 * for a verified user; otherwise MainFragment runs its verification first and opens the details
 * afterwards.
 */
package com.daltalia.canguan.view.person.msg;

import android.view.View;
import android.widget.AdapterView;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.sign.SignDetailsFragment;
import com.daltalia.model.MsgModel;
import com.daltalia.service.DataCacheService;
import com.daltalia.view.BaseMsgListFragment;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class OrderMsgListFragment extends BaseMsgListFragment {
	@Override
	public void jumpToLogin() {
		// App.IsOpenLogin is a process-wide flag set right after the login screen is opened, so
		// while it stays true further calls do nothing.
		if (!App.IsOpenLogin) {
			backStackBottom();
			jumpTo(new LoginFragment());
			App.IsOpenLogin = true;
		}
	}

	@Override
	protected void jumpToHome() {
		// Switches MainFragment's pager to index 0; does nothing when no fragment is found under
		// MainFragment.Tag.
		MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
		if (fragment != null) {
			fragment.pagerChange(0);
		}
	}

	@Override
	protected int getType() {
		return 2;
	}

	@Override
	protected List<MsgModel> getDataSource() {
		return (List<MsgModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
				.get("MsgOrderList");
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if ("Pro_Msg_Order".equalsIgnoreCase(event.getPropertyName())) {
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each row carries its MsgModel as the view tag, and a row without one is ignored. For an
		// unverified user the jump is wrapped in a Runnable for MainFragment's asynchronous
		// verification; if MainFragment is not in the fragment manager, the tap does nothing.
		if (view.getTag() != null && view.getTag() instanceof MsgModel) {
			final MsgModel model = (MsgModel) view.getTag();
			if (App.getInstance().getUserService().isVerify()) {
				jumpTo(SignDetailsFragment.newInstance(model.mOrderID));
			} else {
				MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
				if (fragment != null) {
					fragment.asyncVerifyMerReg(new Runnable() {

						@Override
						public void run() {
							jumpTo(SignDetailsFragment.newInstance(model.mOrderID));
						}
					});
				}
			}
		}
	}
}
