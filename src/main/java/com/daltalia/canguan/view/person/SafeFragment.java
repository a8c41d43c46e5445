package com.daltalia.canguan.view.person;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.model.User;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.person.IsBindedPhoneFragment;

public class SafeFragment extends BaseFragment {

	private TextView mTxtPhone;

	private LinearLayout layout1, layout2;

	private LinearLayout layoutBank;
	private ImageView gotologin;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_person_safe;
	}

	@Override
	protected void init() {

		super.init();

		mTxtPhone = (TextView) findViewById(R.id.txtPhone);

		final User user = App.getInstance().getUserService().getCurrentUser();

		mTxtPhone.setText(user.mPhone);

		for (int id : new int[] { R.id.phoneContainer, R.id.pwdContainer }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);

		if (!hidden) {
			final User user = App.getInstance().getUserService()
					.getCurrentUser();

			mTxtPhone.setText(user.mPhone);
		}

	}

	@Override
	public void onClick(View v) {

		super.onClick(v);

		final int id = v.getId();
		switch (id) {

		case R.id.phoneContainer:

			jumpTo(new IsBindedPhoneFragment());
			break;

		case R.id.pwdContainer:

			jumpTo(new AlterPwdFragment());
			break;
		}

	}

}
