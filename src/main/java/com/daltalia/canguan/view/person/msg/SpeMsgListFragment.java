/*
 * Shows the special message list, whose rows come from the data cache under "MsgSpecialList". A
 * "Pro_Msg_Special" change event closes the loading indicator and redraws the list after the base
 * class has handled the event. Login and home navigation match the other message lists, and the
 * list type is 3.
 */
package com.daltalia.canguan.view.person.msg;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.model.MsgModel;
import com.daltalia.view.BaseMsgListFragment;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class SpeMsgListFragment extends BaseMsgListFragment {
	@Override
	public void jumpToLogin() {
		// Opens login only while App.IsOpenLogin is false, then sets it so later calls do nothing.
		if (!App.IsOpenLogin) {
			backStackBottom();
			jumpTo(new LoginFragment());
			App.IsOpenLogin = true;
		}
	}

	@Override
	protected void jumpToHome() {
		MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
		if (fragment != null) {
			fragment.pagerChange(0);
		}
	}

	@Override
	protected int getType() {
		return 3;
	}

	@Override
	protected List<MsgModel> getDataSource() {
		return (List<MsgModel>) App.getInstance().getDataCacheService().get("MsgSpecialList");
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if ("Pro_Msg_Special".equalsIgnoreCase(event.getPropertyName())) {
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
