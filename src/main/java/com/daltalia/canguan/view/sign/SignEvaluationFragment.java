/*
 * Lets the user rate and comment on an order's store. init reads the store ID, delivery mode and
 * order ID from the arguments, sets the delivery type label and asks the order service for store
 * info. The answer arrives as a "GetStoreInfo" property change, which fills the header through
 * loadView. The submit button checks the star count and the text, then posts them from an
 * AsyncTask and acts on the JSON status. When the view is destroyed, the fragment broadcasts
 * "Evaluation" with whether a submission succeeded and stops listening to the service.
 */
package com.daltalia.canguan.view.sign;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.log.Log;
import com.daltalia.model.StoreModel;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.OrderService;
import com.daltalia.util.StringUtils;
import com.daltalia.util.T;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SignEvaluationFragment extends BaseResFragment {

	private EditText mEdi_evaluation;
	private RatingBar mRb_star;
	private RatingBar mRb_big_star;
	private TextView btn_evaluation;
	private ImageView img_evaluation;
	private TextView txt_evaluation_name;
	private TextView txt_evaluation_adress;
	private TextView txt_evaluation_type;
	private TextView txt_location;
	/**
	 * A value of 2 selects the first type label in init; any other value selects the second.
	 */
	private int mDelivery = 0;
	private StoreModel mStoreModel;
	private String mStorecontract = "";
	private String mStoreaddress = "";
	private String mStorestarts = "";
	private String mStoreName;
	private String mDistance;
	private String mOrderid = "";
	private String mStoreid="";
	
	
	private int mStar;
	private String mContent;
	private LinearLayout mProgressBar;
	/**
	 * Becomes true only after a status 1 response and is sent as the DataChance extra when the
	 * view is torn down.
	 */
	private boolean mDateChance=false;
	
	/**
	 * The arguments set here are read in init, and the order ID is read again in asyncEvaluation.
	 */
	public static SignEvaluationFragment newInstance(String storeid,int delivery,String orderid) {
		SignEvaluationFragment instance = new SignEvaluationFragment();
		Bundle b = new Bundle();
		b.putInt("delivery", delivery);
		b.putString("orderid", orderid);
		b.putString("storeid",storeid);
		instance.setArguments(b);
		return instance;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_order_evaluation;
	}
	
	@Override
	protected void init() {
		super.init();
		mStoreid = getArguments().getString("storeid");
		mDelivery = getArguments().getInt("delivery");
		mOrderid = getArguments().getString("orderid");
		mProgressBar = (LinearLayout)findViewById(R.id.progressContainer);
		mProgressBar.setVisibility(View.GONE);

		mEdi_evaluation = (EditText)findViewById(R.id.edi_evaluation);
		mRb_star = (RatingBar)findViewById(R.id.rb_star);
		mRb_big_star = (RatingBar)findViewById(R.id.rb_big_star);
		btn_evaluation = (TextView)findViewById(R.id.btn_evaluation);
		img_evaluation = (ImageView)findViewById(R.id.img_evaluation);
		txt_evaluation_name = (TextView)findViewById(R.id.txt_evaluation_name);
		txt_evaluation_adress = (TextView)findViewById(R.id.txt_evaluation_adress);
		txt_evaluation_type = (TextView)findViewById(R.id.txt_evaluation_type);
		txt_location = (TextView)findViewById(R.id.txt_location);
		btn_evaluation.setOnClickListener(this);
		if(mDelivery == 2){
			txt_evaluation_type.setText("送货上门");
		}else{
			txt_evaluation_type.setText("上门自提");
		}		
		// The reply comes back later through propertyChange, because registerListener adds this
		// fragment as a listener on the same service.
		App.getInstance().getService("Order_Service", OrderService.class)
		.asycGetStoreInfo(this,mStoreid);
	}
	
	private void loadView(){
		// mStorestarts must be a numeric string; it is parsed twice, and a negative level is shown
		// as zero stars.
		mRb_star.setRating(Float.parseFloat(mStorestarts) >= 0 ? Float.parseFloat(mStorestarts) : 0);
		txt_evaluation_name.setText(mStoreName);
		txt_evaluation_adress.setText(mStoreaddress);
		txt_location.setText(StringUtils.formatDistance(mDistance));
		
		App.getInstance()
		.getImageLoaderService()
		.load(img_evaluation,mStoreModel.mStoreUrl);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		// The event name is matched without regard to case; every event is first passed to super.
		if (event.getPropertyName().equalsIgnoreCase("GetStoreInfo")) {
			mStoreModel = (StoreModel) event.getNewValue();
			mStorestarts = mStoreModel.mStoreLevel;
			mStoreaddress = mStoreModel.mStoreAddress;
			mStorestarts = mStoreModel.mStoreLevel;
			mStoreName = mStoreModel.mStoreName;
			mDistance = mStoreModel.mDistance;
			loadView();
		}
	}

	@Override
	public void onClick(View v) {
		// The submit button is handled before the click is passed on to super.
		switch (v.getId()) {
		case R.id.btn_evaluation:
			asyncEvaluation();
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		App.getInstance().getService("Order_Service", OrderService.class)
				.addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Intent intent = new Intent("Evaluation");
		intent.putExtra("DataChance",mDateChance);
		// This is sent on every view teardown; if nothing was submitted, DataChance is false.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		App.getInstance().getService("Order_Service", OrderService.class)
				.removePropertyChangeListener(this);
	}
	
	private void asyncEvaluation() {
		mOrderid = getArguments().getString("orderid");
		// The rating is cut to an int, so 3.5 stars is sent as 3, and any rating below 1 blocks
		// submission.
		mStar = (int) mRb_big_star.getRating();
		mContent = mEdi_evaluation.getText().toString();
		// Only the first failed check shows a message, and neither failing branch sends a request.
		if(mStar <= 0){
			T.showShort(getActivity(), "请评价星级");
		}else if(TextUtils.isEmpty(mContent)){
			T.showShort(getActivity(), "请输入评论内容");
			mContent = "0";
		}else{
			mProgressBar.setVisibility(View.VISIBLE);
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					String result = "";
					try {
						String url = "https://203.0.113.10:8080/app/basic/Toer.hoyip?behavior=ResPL";
						User user = App.getInstance().getUserService()
								.getCurrentUser();
						// Of all the parameters, only the content is URL-encoded as UTF-8; the
						// other values are put into the URL as given.
						url = HanNongSite.generateRequestUrl(url, new String[] {
								"userid", user.mUserID, "tokenid",
								user.mTokenID, "orderid", mOrderid,"storeid",mStoreid ,"contnt",URLEncoder.encode(mContent,"UTF-8"),"star",mStar+""});
						result = HanNongSite.getInstance().httpRequest(url);
					} catch (Exception e) {
						// Any failure here, including a missing current user, is logged and leaves
						// the result as an empty string.
						Log.e("", e);
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(String result) {
					try {
						mProgressBar.setVisibility(View.GONE);
						// An empty or non-JSON result throws here and lands in the catch, which
						// shows a busy message.
						JSONObject json = new JSONObject(result);
						// A missing status reads as 0, which falls to the default case and shows
						// the server's msg.
						int status=json.optInt("status");						
						switch(status){
						case 1:
							T.showShort(getActivity(), json.optString("msg"));
							if (isAdded()) { // 已离开本页时不再出栈
								removeAllInBackStack(getFragmentManager());
							}
							mDateChance=true;
							break;
						// App.IsOpenLogin keeps a -991 reply from opening the login screen again
						// once it has been opened.
						case -991:
							if(!App.IsOpenLogin){
								backStackBottom();
								jumpTo(new LoginFragment());
								App.IsOpenLogin = true;
							}
							break;
						default:
							T.showShort(getActivity(), json.optString("msg"));
						break;
						}
					} catch (Exception e) {
						Log.e("", e);
						T.showShort(getActivity(), "系统繁忙");
					}

					super.onPostExecute(result);
				}
			}.execute();
		}
	}

}
