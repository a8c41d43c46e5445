package com.daltalia.canguan.view.person;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.log.Log;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.util.AppUtil;
import com.daltalia.util.T;
import com.daltalia.view.person.AboutUsFragment;
import com.daltalia.view.person.HelpFragment;
import com.daltalia.view.person.NoteFragment;
import com.daltalia.view.third.JPushControl;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingFragment extends BaseResFragment {

	private LinearLayout layout1, layout2;

	private ImageView gotologin;

	private TextView mTxtHotline;

	private TextView txtCode;

	private View mProgressContainer;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_setting;
	}

	@Override
	protected void init() {
		super.init();

		mProgressContainer = findViewById(R.id.progressContainer);

		if (App.getInstance().getUserService().isLogin()) {

			txtCode = (TextView) findViewById(R.id.txtCode);

			String code = AppUtil.GetVersion(App.getInstance().getContext());

			txtCode.setText(code);

			for (int id : new int[] { R.id.infoContainer, R.id.noteContainer,
					R.id.helpContainer, R.id.aboutUsContainer,
					R.id.hotlineContainer, R.id.appContainer, R.id.btnLogout }) {
				findViewById(id).setOnClickListener(this);
			}

		}
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);

		final int id = v.getId();

		if (id == R.id.infoContainer) {
			if (App.getInstance().getUserService().isVerify()) {
				jumpTo(new BaseInfoFragment());
			} else {
				MainFragment fragment = (MainFragment) getFragmentManager()
						.findFragmentByTag(MainFragment.Tag);
				if (fragment != null) {
					fragment.asyncVerifyMerReg(new Runnable() {
						@Override
						public void run() {
							jumpTo(new BaseInfoFragment());
						}
					});
				}
			}
		} else if (id == R.id.noteContainer) {
			jumpTo(new NoteFragment());
		} else if (id == R.id.helpContainer) {
			jumpTo(new HelpFragment());
		} else if (id == R.id.aboutUsContainer) {

			jumpTo(new AboutUsFragment());

		} else if (id == R.id.hotlineContainer) {

			final View view = getActivity().getLayoutInflater().inflate(
					R.layout.hotline_item, null);

			mTxtHotline = (TextView) findViewById(R.id.txtHotline);
			((TextView) view.findViewById(R.id.hotline)).setText(mTxtHotline
					.getText());

			new AlertDialog.Builder(getActivity()).setView(view)
					.setTitle("客服热线")
					.setPositiveButton("一键拨打", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:400-000-0000"));
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();

		} else if (id == R.id.appContainer) {
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 1: // has no update
						T.showShort(getActivity(), "已是最新版本");
						break;
					case 3: // time out
						T.showShort(getActivity(), "更新超时");
						break;
					}
				}
			});
			// 直接强制更新
			UmengUpdateAgent.forceUpdate(getActivity());

		} else if (id == R.id.btnLogout) {
			logout();
		}
	}

	private void logout() {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					final User user = App.getInstance().getUserService()
							.getCurrentUser();
					result = App
							.getInstance()
							.getUserService()
							.logout(user.mUserID, user.mTokenID);

				} catch (Exception e) {

					Log.e("", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				T.showLong(getActivity(), R.string.logout_success);
				JPushControl.create().clearAlias();
				if (isAdded()) {
					getFragmentManager().popBackStack();
				}
				App.getInstance()
						.getService("DataCache_Service",
								DataCacheService.class).clear();
				App.getInstance().getUserService().clearUser();

				mProgressContainer.setVisibility(View.GONE);

				MainFragment main = isAdded() ? (MainFragment) getFragmentManager()
						.findFragmentByTag(MainFragment.Tag) : null;
				if (main != null) {
					main.pagerChange(0);
				}
			}
		};
		task.execute();

	}

}
