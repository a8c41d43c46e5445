/*
 * Robolectric tests of the message centre opened from the person tab. msgCentreWithThreeDots opens
 * it and waits for its three unread dots. One test opens the order message list and follows the
 * newest message to its order details. The other reads the system list and checks that only that
 * list's dot clears on return.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.canguan.view.person.MsgFragment;
import com.daltalia.canguan.view.person.msg.OrderMsgListFragment;
import com.daltalia.canguan.view.person.msg.SysMsgListFragment;
import com.daltalia.canguan.view.sign.SignDetailsFragment;

import org.junit.Test;

/** Unread dots, the message lists, an order message opening its order; dots going back to GONE. */
public class MsgTest extends PersonTabBase {
	/**
	 * Set by msgCentreWithThreeDots. Both tests open their lists from it and read its dots.
	 */
	private MsgFragment mMsg;

	private void msgCentreWithThreeDots() {
		personTab();
		mMsg = open(person, R.id.msgContainer, MsgFragment.class);
		for (int id : new int[] { R.id.redspot1, R.id.redspot2, R.id.redspot3 }) {
			waitVisibility(mMsg, id, View.VISIBLE);
		}
	}

	private ListView rows(android.support.v4.app.Fragment list, int count) {
		ListView view = (ListView) view(list, R.id.listView);
		// Counts data rows only, excluding any footer view.
		waitFor(() -> view.getCount() - view.getFooterViewsCount() == count);
		return view;
	}

	private String title(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtMsgTitle)).getText().toString();
	}

	@Test
	public void orderMessageOpensItsOrder() {
		msgCentreWithThreeDots();
		OrderMsgListFragment orders = open(mMsg, R.id.msgOrder, OrderMsgListFragment.class);
		assertEquals("订单消息", text(orders, R.id.txtTitle));
		ListView list = rows(orders, 2);
		// The newest order message is listed first.
		assertEquals("订单已提交", title(list, 0));
		// the newest: the home-delivery order of 10 + 5 jin
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		SignDetailsFragment details = waitForTop(SignDetailsFragment.class);
		waitText(details, R.id.txtTotal, "15斤");
	}

	@Test
	public void readingAListClearsOnlyItsDot() {
		msgCentreWithThreeDots();
		SysMsgListFragment system = open(mMsg, R.id.msgSystem, SysMsgListFragment.class);
		ListView list = rows(system, 2);
		assertEquals("系统维护通知", title(list, 0));
		assertEquals("欢迎使用餐馆", title(list, 1));
		// Going back from a read list is what clears its dot. The other two dots stay visible.
		click(system, R.id.back);
		waitForTop(MsgFragment.class);
		waitVisibility(mMsg, R.id.redspot3, View.GONE);
		assertEquals(View.VISIBLE, view(mMsg, R.id.redspot1).getVisibility());
		assertEquals(View.VISIBLE, view(mMsg, R.id.redspot2).getVisibility());
	}
}
