/*
 * Shows the system message list, whose rows come from the data cache under "MsgSystemList". A
 * "Pro_Msg_System" change event closes the loading indicator and redraws the list after the base
 * class has handled the event. Login and home navigation match the other message lists, and the
 * list type is 0.
 */
package com.daltalia.canguan.view.person.msg;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.model.MsgModel;
import com.daltalia.view.BaseMsgListFragment;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class SysMsgListFragment extends BaseMsgListFragment {
	@Override
	public void jumpToLogin() {
		if (!App.IsOpenLogin) {
			backStackBottom();
			jumpTo(new LoginFragment());
			App.IsOpenLogin = true;
		}
	}

	@Override
	protected void jumpToHome() {
		// Moves MainFragment's pager to index 0 when that fragment is found by its tag, and
		// otherwise does nothing.
		MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
		if (fragment != null) {
			fragment.pagerChange(0);
		}
	}

	@Override
	protected int getType() {
		return 0;
	}

	@Override
	protected List<MsgModel> getDataSource() {
		return (List<MsgModel>) App.getInstance().getDataCacheService().get("MsgSystemList");
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if ("Pro_Msg_System".equalsIgnoreCase(event.getPropertyName())) {
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
