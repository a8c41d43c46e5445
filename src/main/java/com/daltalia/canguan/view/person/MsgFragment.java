package com.daltalia.canguan.view.person;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.person.msg.OrderMsgListFragment;
import com.daltalia.canguan.view.person.msg.SpeMsgListFragment;
import com.daltalia.canguan.view.person.msg.SysMsgListFragment;
import com.daltalia.log.Log;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;

import org.json.JSONObject;

public class MsgFragment extends BaseResFragment {

	private ImageView redspot1, redspot2, redspot3;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_person_msg;
	}

	@Override
	protected void init() {
		super.init();

		for (int id : new int[] { R.id.msgOrder, R.id.msgSpecial,
				R.id.msgSystem }) {
			findViewById(id).setOnClickListener(this);
		}

		redspot1 = (ImageView) findViewById(R.id.redspot1);
		redspot2 = (ImageView) findViewById(R.id.redspot2);
		redspot3 = (ImageView) findViewById(R.id.redspot3);

		getUnreadMun();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden == false) {
			getUnreadMun();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.msgOrder:
			jumpTo(new OrderMsgListFragment());
			break;
		case R.id.msgSpecial:
			jumpTo(new SpeMsgListFragment());
			break;
		case R.id.msgSystem:
			jumpTo(new SysMsgListFragment());
			break;
		}
	}

	private void getUnreadMun() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = "";

				try {
					String url = "https://203.0.113.10:8080/api/basic/Toer.hoyip?behavior=msgTys";

					User user = App.getInstance().getUserService()
							.getCurrentUser();

					url = HanNongSite.generateRequestUrl(url, new String[] {
							"userid", user.mUserID,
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
					JSONObject json = new JSONObject(result);

					if (json.optInt("status") == 1) {
						JSONObject nowJson = json.optJSONArray("data")
								.optJSONObject(0);

						String systemMsgNums = nowJson
								.optString("systemMsgNums");
						String ordersMsgNums = nowJson
								.optString("ordersMsgNums");
						String specialMsgNums = nowJson
								.optString("specialMsgNums");

						redspot1.setVisibility(Integer.valueOf(ordersMsgNums) > 0 ? View.VISIBLE : View.GONE);
						redspot2.setVisibility(Integer.valueOf(specialMsgNums) > 0 ? View.VISIBLE : View.GONE);
						redspot3.setVisibility(Integer.valueOf(systemMsgNums) > 0 ? View.VISIBLE : View.GONE);

					}
				} catch (Exception e) {
					Log.e("", e);
				}
			}
		};

		task.execute();

	}

}
