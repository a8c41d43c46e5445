/*
 * Hosts the fragments in one container, starting with WelcomeFragment on a fresh launch, and lets
 * a fragment registered through setTopBackFragment take the back key before the activity does. It
 * also forwards a "pay_result" extra from any returning activity as an "Action_UnionPay"
 * broadcast.
 */
package com.daltalia.canguan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.daltalia.BackFragment;
import com.daltalia.SaveTopBackFragment;
import com.daltalia.canguan.view.WelcomeFragment;

public class MainActivity extends FragmentActivity implements SaveTopBackFragment {

	private BackFragment mBackFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Only on a fresh start; after recreation the fragment manager restores the fragments
		// itself, and adding again would stack a second WelcomeFragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new WelcomeFragment()).commit();
		}
	}

	@Override
	public void setTopBackFragment(BackFragment fragment) {
		mBackFragment = fragment;
	}

	@Override
	public void onBackPressed() {
		// The activity's own back handling runs only when no fragment is registered or the
		// registered one returns false.
		if (mBackFragment != null && mBackFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null && data.hasExtra("pay_result")) {
			Bundle bundle = new Bundle();
			// The result string is wrapped in a Bundle under the same key, and that Bundle is the
			// broadcast intent's extra.
			bundle.putString("pay_result", data.getStringExtra("pay_result"));

			Intent intent = new Intent("Action_UnionPay");
			intent.putExtra("pay_result", bundle);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
