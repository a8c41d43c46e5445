/*
 * Shows one store's products, lets the user pick some into a header block above the list with
 * editable quantities, and sends the picked set to a shopping cart, either on the server or in a
 * local cache. init() starts two async requests on the store service, and their results come back
 * through propertyChange as "GetStoreInfo" and "GetStoreGoodSuccess" events, which fill the store
 * details popup and the product list. The list rows come from the shared "StoreGoodList" cache
 * entry, while picked products live in mHeadProductModels. Moving a product either way removes it
 * from one list, adds it to the other and redraws both. The search screen returns a chosen product
 * through the local broadcast "GetChooseModel".
 */
package com.daltalia.canguan.view.store;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.search.SearchStoreGoodFragment;
import com.daltalia.canguan.view.shopcar.ShopCarFragment;
import com.daltalia.log.Log;
import com.daltalia.model.OrderModel;
import com.daltalia.model.ProductModel;
import com.daltalia.model.StoreModel;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.StoreService;
import com.daltalia.util.TxtUtil;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.ShowProductImgFragment;

import java.beans.PropertyChangeEvent;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the arguments "type", "storeid" and "storename", which create() sets; several handlers
 * read them back from getArguments().
 */
public class StoreGoodFragment extends BaseFragment {
	
	private View mNoDataContent;
	private View mProductContent;
	private View mProgressContainer;
	
	private TextView etStoreName;
	private TextView etContentName;
	private TextView etPhone;
	private TextView etAddress;
	private LinearLayout mLayoutPhone;
	
	private ListView mListView;
	private LinearLayout mHeaderContainer;
	private ImageView imgAddCollect;
	private ImageView imgArrow;
	private View mHeaderView ;
	private ImageView  imageViewSearch;
	private TextView btnAddToShopCar;
	private TextView textChooseMun;
	private TextView txtShowStoreDelite;
	private RecentAdapter mAdapter;
	private StoreModel mStoreModel;
	private PopupWindow mPopWin;
	private View mStoreInfoContainer;
	private BroadcastReceiver receiver;
	/**
	 * Points at the same cached list that the last "GetStoreGoodSuccess" event delivered, and is
	 * handed to the search screen.
	 */
	List<ProductModel> allLists = new ArrayList<ProductModel>();
	/**
	 * List positions of products moved into the header; the next "GetStoreGoodSuccess" event
	 * removes these positions from the fresh list.
	 */
	List<Integer> removePosition = new ArrayList<Integer>();
	/**
	 * Products the user has picked, shown as header rows; each one's mProductNum is the quantity
	 * that goes to the cart.
	 */
	private List<ProductModel> mHeadProductModels = new ArrayList<ProductModel>();
	/**
	 * Non-null only while a search result is being handled, so that RecentAdapter.getItems()
	 * strips that instance from the data source.
	 */
	private ProductModel newProductModel;
	private boolean isremove = true;
	
	/**
	 * Returns the cached list itself rather than a copy of it, so adapter reads, header moves and
	 * the search receiver all change the same instance.
	 */
	public List<ProductModel> getDataSource(){
		return (List<ProductModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("StoreGoodList");
	}
	
	/**
	 * type is later parsed with Integer.parseInt: "1" selects the ShopCarList_Self cache and cart
	 * group 1, and "2" selects ShopCarList_Home and cart group 0.
	 */
	public static StoreGoodFragment create(String type,String storeid,String storename) {
		StoreGoodFragment f = new StoreGoodFragment();
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("storeid", storeid);
		b.putString("storename", storename);
		f.setArguments(b);
		return f;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_store_detail;
	}
	
	@Override
	protected void init() {
		super.init();
		mNoDataContent = this.findViewById(R.id.noDataContent);
		mNoDataContent.setVisibility(View.GONE);
		mProductContent = this.findViewById(R.id.productContent);
		mProductContent.setVisibility(View.GONE);
		mListView = (ListView)this.findViewById(R.id.listView);
		// The first header, mHeaderContainer, holds the picked-product rows that loadHeadView
		// rebuilds; the second is a fixed heading for the product list.
		this.mListView.addHeaderView(this.mHeaderContainer = (LinearLayout)getActivity()
				.getLayoutInflater().inflate(R.layout.storegoodfragment_head,null));
		this.mListView.addHeaderView(LayoutInflater.from(getActivity())
				.inflate(R.layout.storegoodfragment_list_head, null));
		this.mListView.setAdapter(mAdapter = new RecentAdapter());
		imageViewSearch=(ImageView)this.findViewById(R.id.imgGoodSearch);
		imageViewSearch.setOnClickListener(this);
		btnAddToShopCar = (TextView)this.findViewById(R.id.btnAddToShopCar);
		btnAddToShopCar.setOnClickListener(this);
		textChooseMun=(TextView)this.findViewById(R.id.textChooseMun);
		mProgressContainer = this.findViewById(R.id.progressBar);
		// The spinner stays visible until the "GetStoreInfo" event arrives and hides it.
		mProgressContainer.setVisibility(View.VISIBLE);	
		
		txtShowStoreDelite = (TextView)this.findViewById(R.id.txtShowStoreDelite);
		txtShowStoreDelite.setOnClickListener(this);
		if(getArguments().getString("storename")!=null){
			txtShowStoreDelite.setText(getArguments().getString("storename"));
		}
		imgArrow=(ImageView)this.findViewById(R.id.imgArrow);
		imgAddCollect=(ImageView)findViewById(R.id.imgAddCollect);
		imgAddCollect.setOnClickListener(this);

		// The result arrives later as a "GetStoreInfo" event handled in propertyChange.
		App.getInstance().getService("Store_Service", StoreService.class)
		.asyncGetStoreInfo(getArguments().getString("storeid"));
		// loadStoreInfo writes into the popup's text views, so these views have to exist before
		// the store info event is handled.
		initPopWin();		
		
		// A separate copy of the header layout, re-added as the first child every time
		// loadHeadView clears mHeaderContainer.
		mHeaderView =getActivity().getLayoutInflater().inflate(R.layout.storegoodfragment_head,null);	
		App.getInstance().getService("Store_Service", StoreService.class)
				.asyncGetStoreGood("0", getArguments().getString("storeid"));
	}
	
	@Override
	protected void registerListener() {
		App.getInstance().getService("Store_Service", StoreService.class).addPropertyChangeListener(this);
	}
	
	@Override
	public void onDestroyView() {
		App.getInstance().getService("Store_Service", StoreService.class).removePropertyChangeListener(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Events other than the two named below only reach the base class.
		super.propertyChange(e);
		if("GetStoreGoodSuccess".equalsIgnoreCase(e.getPropertyName())) {
			List<ProductModel>mProductModels = (List<ProductModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("StoreGoodList");
			// allLists is the same list object as the cache entry, so later changes to the cache
			// also show up in it.
			allLists=mProductModels;
			// Header picks also count as data, so the content stays visible when the store list is
			// empty but the user has already chosen products.
			if((mProductModels != null&&mProductModels.size()>0) ||(mHeadProductModels != null&&mHeadProductModels.size()>0)){
				if(isremove&&removePosition!=null){
					for(int ii=0;ii<removePosition.size();ii++){
						// intValue() makes this call List.remove(int), which removes by index,
						// rather than remove(Object), which would look for an equal Integer.
						mProductModels.remove(removePosition.get(ii).intValue());
					}
				}
				mAdapter.notifyDataSetChanged();
				if(mNoDataContent.getVisibility() == View.VISIBLE) {
					mNoDataContent.setVisibility(View.GONE);
				}
				if(mProductContent.getVisibility() == View.GONE) {
					mProductContent.setVisibility(View.VISIBLE);
				}
				loadHeadView();
				closeLoading();				
			}else{
				if(mNoDataContent.getVisibility() == View.GONE) {
					mNoDataContent.setVisibility(View.VISIBLE);
				}	
			}
		}else if("GetStoreInfo".equalsIgnoreCase(e.getPropertyName())) {
			// Stored because addLocalShopCar copies it into the order and callPhone reads its
			// phone number.
			mStoreModel = (StoreModel) e.getNewValue();
			loadStoreInfo(mStoreModel);
			mProgressContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the store details dropdown; it is shown or hidden from onClick on the store name and
	 * fills in once loadStoreInfo runs.
	 */
	private void initPopWin() {

		View mView = getActivity().getLayoutInflater().inflate(R.layout.show_storedelite_pop, null);
		this.mLayoutPhone = (LinearLayout)mView.findViewById(R.id.layoutPhone);
		this.mLayoutPhone.setOnClickListener(this);
		this.mStoreInfoContainer = mView.findViewById(R.id.storeInfoContainer);
		etStoreName=(TextView)mView.findViewById(R.id.etStroeName);
		etContentName=(TextView)mView.findViewById(R.id.etContentName);
		etPhone=(TextView)mView.findViewById(R.id.etPhone);
		etAddress=(TextView)mView.findViewById(R.id.etAddress);
		
		// The height is widened to MATCH_PARENT below, so the popup covers everything under the
		// title bar, and the translucent background dims that area.
		mPopWin = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopWin.setOutsideTouchable(true);
		mPopWin.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopWin.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopWin.setAnimationStyle(R.style.PopupAnimation);
		// 0x80000000 is ARGB black at half opacity.
		mPopWin.setBackgroundDrawable(new ColorDrawable(0x80000000));
		mPopWin.setTouchable(true);
		mPopWin.setFocusable(true);
		mPopWin.update();
		// Puts back the downward arrow whenever the popup closes by any path; onClick sets the
		// upward arrow when it opens.
		mPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_white_bottom));
			}
		});
		
		// a touch outside the store info box closes the popup
		mView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are in the popup view's own frame, so a press above the info box's
				// top or below its bottom counts as outside.
				int top = mStoreInfoContainer.getTop();
				int bottom = mStoreInfoContainer.getBottom();
				int y=(int) event.getY();
				if(event.getAction() == MotionEvent.ACTION_DOWN){
                  if(y>bottom||y<top){
                	  mPopWin.dismiss();
                  }
                }
				// Returning false leaves the event unconsumed, so taps inside the box still reach
				// the phone row's click listener.
				return false;
			}
		});
	}
	
	private void loadStoreInfo(StoreModel storeModel) {
		etStoreName.setText(storeModel.mStoreName);
		etContentName.setText(storeModel.mContract);
		etPhone.setText(storeModel.mPhone);
		etAddress.setText(storeModel.mStoreAddress);
		// The starting value is replaced in both branches below: mIsCollect 1 shows addcollect,
		// and any other value shows collect2.
		int i=R.drawable.addcollect;
		if(storeModel.mIsCollect==1){
			i=R.drawable.addcollect;
		}else{
		    i=R.drawable.collect2;
		}
		imgAddCollect.setImageResource(i);
	}
	
	@SuppressLint("InflateParams")
	private void loadHeadView() {		
		if(mHeadProductModels != null) {
			// Counts the distinct products picked rather than their total quantity; three picked
			// products show "3" followed by the unit suffix.
			textChooseMun.setText(new StringBuilder().append(mHeadProductModels.size()).append("种").toString());			
			// Clearing and then re-adding mHeaderView keeps the heading as the first child, ahead
			// of the product rows.
			mHeaderContainer.removeAllViews();
			mHeaderContainer.addView(mHeaderView);
			for(int loadHeadCount=0;loadHeadCount<mHeadProductModels.size();loadHeadCount++){
				final ProductModel loadHeadModel=mHeadProductModels.get(loadHeadCount);
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.order_item, null);
				// Hides the read-only quantity and shows the plus, minus and editable quantity
				// controls.
				view.findViewById(R.id.numContainer).setVisibility(View.GONE);
				view.findViewById(R.id.numChangeContainer).setVisibility(View.VISIBLE);
				final ImageView mImage = (ImageView)view.findViewById(R.id.image);
				final ImageView mLogoSpecial = (ImageView)view.findViewById(R.id.imgSpecial);
				final TextView mName = (TextView)view.findViewById(R.id.txtItemName);
				final TextView price1 = (TextView)view.findViewById(R.id.txtPrice1);
				final TextView price2 = (TextView)view.findViewById(R.id.txtPrice2);
				final TextView pricename = (TextView)view.findViewById(R.id.priceName);
				final TextView mSub = (TextView)view.findViewById(R.id.btnSub);
                // The click handlers read the model back from the view tag instead of capturing
                // the loop variable.
                mSub.setTag(loadHeadModel);
                final EditText mNum = (EditText)view.findViewById(R.id.txtNumChange);
                mNum.setEnabled(true);
				final TextView mAdd = (TextView)view.findViewById(R.id.btnAdd);
				mAdd.setTag(loadHeadModel);
				mNum.setTag(loadHeadModel);
				// Copies the typed quantity into the model. For a special offer over stock it
				// resets to mProductMount and rewrites the text, which runs this watcher again
				// with a value in range; for example, mount 5 and typed 8 gives a toast, then "5",
				// then mProductNum 5. Empty text leaves mProductNum unchanged.
				mNum.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if(s.length() > 0) {
							Integer num = Integer.valueOf(s.toString());
							// special offers are capped by the available stock
							if(loadHeadModel.mIsspecal == 1&& (loadHeadModel.mProductMount < num)){
								com.daltalia.util.T.showShort(getActivity(), "库存量不足请与小贩联系");
								loadHeadModel.mProductNum = loadHeadModel.mProductMount;
								mNum.setText(new StringBuilder().append(loadHeadModel.mProductNum).toString());
							}else {
								loadHeadModel.mProductNum = num;
							}
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				});	
				App.getInstance().getImageLoaderService().load(mImage,loadHeadModel.mProductUrl);
				mImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					jumpTo(ShowProductImgFragment.create(loadHeadModel.mProductUrl));
				}
				});
				mName.setText(loadHeadModel.mProductName);
				// Set after the watcher is attached, so the watcher also runs once with the
				// model's current quantity.
				mNum.setText(new StringBuilder().append(loadHeadModel.mProductNum).toString());
				// Special offers show the sale price with a red label and the regular price struck
				// through; the pattern formats 1234.5 as "1,234.50".
				if(1==loadHeadModel.mIsspecal){
					DecimalFormat df = new DecimalFormat("###,###,##0.00");
					String originalprice = df.format(Double.parseDouble(loadHeadModel.mProductSlaePrice));
					pricename.setText(TxtUtil.addColorSpan(getResources().getColor(R.color.red),"特价:"));
					price1.setText(new StringBuilder("￥").append(originalprice).toString());
					DecimalFormat dd = new DecimalFormat("###,###,##0.00");
					String originalprice1 = dd.format(Double.parseDouble(loadHeadModel.mProductPrice));
					price2.setText(TxtUtil.addStrikeSpan("原价:  ￥"+originalprice1));
					price2.setVisibility(View.VISIBLE);
					mLogoSpecial.setVisibility(View.VISIBLE);
				}else if(loadHeadModel.mIsspecal == 0){
					pricename.setText("单价:");
					DecimalFormat dd = new DecimalFormat("###,###,##0.00");
					String originalprice = dd.format(Double.parseDouble(loadHeadModel.mProductPrice));
					price1.setText(TextUtils.concat("￥",TxtUtil.addColorSpan(getResources().getColor(R.color.red),originalprice)));
					price2.setVisibility(View.GONE);
					mLogoSpecial.setVisibility(View.GONE);
				}
				// Decreases the quantity. When it reaches 0, for example from 1, the product goes
				// back to the data source, special offers at the front and others at the end, and
				// the header is rebuilt without it.
				mSub.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					   ProductModel subProductModel = (ProductModel) v.getTag();
					   int ii = Integer.valueOf(subProductModel.mProductNum);
					   if(--ii <= 0){
						   com.daltalia.util.T.showLong(getActivity(), "产品数量小于1，该产品将被删除！");
						   subProductModel.mProductNum = 0;
						   if(subProductModel.mIsspecal==1){
							   getDataSource().add(0, subProductModel);
						   }else{
							   getDataSource().add(subProductModel);
						   }
						   mHeadProductModels.remove(subProductModel);
						   loadHeadView();
						   System.err.println("mProductModels:"+getDataSource().size());
						   System.err.println("mHeadProductModels:"+mHeadProductModels.size());
						   mAdapter.notifyDataSetChanged();
					   }else{
						   subProductModel.mProductNum = ii;
						   mNum.setText(new StringBuilder().append(subProductModel.mProductNum).toString());
						   mAdapter.notifyDataSetChanged();
					   }
					}
				});
				// Increases the quantity. Special offers stop at stock: with mProductMount 3 and
				// quantity 3, ii becomes 4 and only a toast is shown. Other products have no upper
				// limit here.
				mAdd.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						   ProductModel addProductModel = (ProductModel) v.getTag();
						   int ii = Integer.valueOf(addProductModel.mProductNum);
						   ii++;
						   if(addProductModel.mIsspecal==1){
							   if(ii>addProductModel.mProductMount){
								   com.daltalia.util.T.showLong(getActivity(),  "库存量不足，请与菜贩联系");
							   }else{
								   addProductModel.mProductNum = ii;
								   mNum.setText(new StringBuilder().append(addProductModel.mProductNum).toString());
								   mAdapter.notifyDataSetChanged();
							   }
						   }else{
							   addProductModel.mProductNum = ii;
							   mNum.setText(new StringBuilder().append(addProductModel.mProductNum).toString());
						   }
					}
				});
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				mHeaderContainer.addView(view);
			}			
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Starts a search. The receiver catches the product chosen there, adds it to the header
		// and removes its list entries.
		if(v.getId()==R.id.imgGoodSearch){
			// drops the receiver of a search left without choosing
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
			receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("GetChooseModel")) {
						newProductModel = (ProductModel)intent.getSerializableExtra("model");
						// Every data-source position holding the same mTmerID is recorded in
						// removePosition, to be removed when the list next reloads.
						mHeadProductModels.add(newProductModel);
						for(int ii=0;ii<getDataSource().size();ii++){
							if(getDataSource().get(ii).mTmerID.equals(newProductModel.mTmerID)){
								removePosition.add(ii);
							}
						}
						// newProductModel is still set during these redraws, so the adapter's
						// getItems() drops that instance from the data source before counting
						// rows.
						loadHeadView();
						mAdapter.notifyDataSetChanged();
						newProductModel = null;
					}
					// The receiver unregisters itself after its first broadcast, whatever the
					// action, so each search delivers at most one product.
					LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
				}
			};
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
								receiver, new IntentFilter("GetChooseModel"));
			jumpTo(SearchStoreGoodFragment.create(allLists));
		}else if(v.getId()==R.id.btnAddToShopCar){
			// Logged in and verified sends the picks to the server cart. Logged in but not
			// verified runs MainFragment's verification and retries afterwards. Logged out stores
			// the picks in the local cache. If MainFragment is not found, nothing happens.
			if(App.getInstance().getUserService().isLogin()) {
				if(App.getInstance().getUserService().isVerify()) {
					asyncAddShopCar(getArguments().getString("type"));
				}else{
					MainFragment f = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
					if(f != null) {
						f.asyncVerifyMerReg(new Runnable() {
							@Override
							public void run() {
								asyncAddShopCar(getArguments().getString("type"));
							}
						});
					}				
				}
			}else{
				addLocalShopCar(getArguments().getString("type"));
			}
		}else if(v.getId()==R.id.txtShowStoreDelite){
			// Toggles the popup, anchored under the title bar, and points the arrow up while it is
			// open.
			if(mPopWin!=null&&!mPopWin.isShowing()){
				imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_white_top));
				mPopWin.showAsDropDown(findViewById(R.id.relaTitleBar), 0, 0);
			}else if(mPopWin!=null){
				mPopWin.dismiss();
			}
		}else if(v.getId()==R.id.imgAddCollect){
			// Same login and verification chain as the cart button, except that a logged-out user
			// gets a toast and the login screen.
			if(App.getInstance().getUserService().isLogin()) {
				if(App.getInstance().getUserService().isVerify()) {
					asyncAddCollect(getArguments().getString("storeid"));
				}else{
					MainFragment f = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
					if(f != null) {
						f.asyncVerifyMerReg(new Runnable() {
							@Override
							public void run() {
								asyncAddCollect(getArguments().getString("storeid"));
							}
						});
					}				
				}
			}else{
				com.daltalia.util.T.showShort(getActivity(), "要添加收藏，请先登录");
				jumpTo(new LoginFragment());
			}	
		}else if(v.getId()== R.id.layoutPhone){
			callPhone();
		}
	}
	
	/**
	 * Saves the picked products into the local cart cache chosen by ordertype, merging them into
	 * an existing order for the same store, then opens the cart page.
	 */
	public void addLocalShopCar(String ordertype) {
		if(mHeadProductModels != null&&mHeadProductModels.size()>0) {
			OrderModel mOrderModel = new OrderModel();
			// mStoreModel is read below for its store id, so this needs the "GetStoreInfo" event
			// to have arrived first.
			mOrderModel.mStoreModel = mStoreModel;
			String cache = "";
			switch (Integer.parseInt(ordertype)) {
			case 1:
				cache = "ShopCarList_Self";
				break;
			case 2:
				cache = "ShopCarList_Home";
				break;
			}
			List<OrderModel> mOrderModels = (List<OrderModel>) App.getInstance().getDataCacheService().get(cache);
			// A missing list is created and stored right away, so the additions below land in the
			// cached list itself.
			if(mOrderModels == null) {
				mOrderModels = new ArrayList<OrderModel>();
				App.getInstance().getDataCacheService().put(cache, mOrderModels);
			}
			if(mOrderModels.size()>0){
				// Holds the index of the last cached order with this store id, or stays -1 when
				// there is none.
				int i=-1;
				for(OrderModel model:mOrderModels){
					if(mOrderModel.mStoreModel.mStoreId.equals(model.mStoreModel.mStoreId)){
						i = mOrderModels.indexOf(model);
					}
				}
				if(i>=0){
					OrderModel model =  mOrderModels.get(i);
					
					// merge quantities of products already in the cart for this store
					List<ProductModel> mProductFlags = new ArrayList<ProductModel>();
					for(ProductModel productModel:model.mProductModels){
						for(int j=0;j < mHeadProductModels.size();j++){
							ProductModel mProductModel = mHeadProductModels.get(j);
							if(productModel.mTmerID.equals(mProductModel.mTmerID)){
								// Special offers are capped at stock: 4 already in the cart plus 3
								// picked, with mProductMount 5, stores 5.
								int num = mProductModel.mProductNum;
								if(mProductModel.mIsspecal==1){
									if((productModel.mProductNum + num)>productModel.mProductMount){
										productModel.mProductNum = productModel.mProductMount;
									}else{
										productModel.mProductNum +=num;
									}
								}else{
									productModel.mProductNum +=num;
								}
								mProductFlags.add(mProductModel);
							}
						}
					}
					// Drops header products that were merged into existing cart lines, so the next
					// line appends only products new to this store's order.
					mHeadProductModels.removeAll(mProductFlags);
					model.mProductModels.addAll(mHeadProductModels);	
				}else{
					mOrderModel.mProductModels.addAll(mHeadProductModels);
					mOrderModels.add(mOrderModel);
				}
			}else{
				mOrderModel.mProductModels.addAll(mHeadProductModels);
				mOrderModels.add(mOrderModel);
			}
			// Clears the back stack, switches the main pager to page 2 and selects the cart group
			// for the order type: type 1 selects group 1 and type 2 selects group 0.
			this.removeAllInBackStack(this.getFragmentManager());
			MainFragment f = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
			if(f != null) {
				f.pagerChange(2);
				ShopCarFragment shopCarFragment = (ShopCarFragment)f.getFragments().get(2);
				if(shopCarFragment != null) {
					switch (Integer.parseInt(ordertype)) {
					case 1:
						shopCarFragment.groupChange(1);
						break;
					case 2:
						shopCarFragment.groupChange(0);
						break;
					}
				}
			}	
		}else{
			com.daltalia.util.T.showLong(getActivity(), "未选择商品！");
		}
	}
	
	/**
	 * Asks the server to save this store for the user. A status of 1 with data 2 shows the
	 * addcollect icon and with data 1 shows collect2, the reverse of the mapping in loadStoreInfo.
	 */
	private void asyncAddCollect(final String storeid){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				// If the request throws, the empty result makes the JSONObject constructor in
				// onPostExecute throw JSONException, which is logged there.
				String result = "";
				User user = App.getInstance().getUserService().getCurrentUser();
				try {
					String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/hannong/search/GetStore.hoyip?behavior=SaveStore", new String[]{
						"storeid",storeid,
						"userid",user.mUserID,	
						"tokenid",user.mTokenID,
					});
					result = HanNongSite.getInstance().httpRequest(url);
				}catch(Exception e) {
					Log.e("error", e);
				}
				return result;
			}
			
			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					switch (status) {
					case 1:
						int data=json.optInt("data");
						if(2==data){
							imgAddCollect.setImageResource(R.drawable.addcollect);
						}else if(1==data){
							imgAddCollect.setImageResource(R.drawable.collect2);
						}
						com.daltalia.util.T.showLong(getActivity(), json.optString("msg"));
						// The finally block still runs on this return, so the spinner is hidden
						// for every status, including the silent default.
						return;
					case -1:
                        break;
					default:
						return;
					}
					com.daltalia.util.T.showLong(getActivity(), json.optString("msg"));
				} catch (JSONException e) {
					Log.e("", e);
				}finally {
					mProgressContainer.setVisibility(View.GONE);
				}
				
			}
		}.execute();
		
	}
	
	/**
	 * Serialises each picked product as {"tmerid", "nums", "ordertype"} on the calling thread,
	 * then posts the URL-encoded UTF-8 array to the server cart.
	 */
	private void asyncAddShopCar(final String ordertype) {
		final JSONArray orderjson = new JSONArray();
		if(mHeadProductModels != null&&mHeadProductModels.size()>0){
			int i = 0;
			try{
				for(;i<mHeadProductModels.size();i++){
					JSONObject obj = new JSONObject();
					obj.put("tmerid",mHeadProductModels.get(i).mTmerID);
					obj.put("nums",mHeadProductModels.get(i).mProductNum);
					obj.put("ordertype", ordertype);
					orderjson.put(obj);				
				}				
			}catch(Exception e) {
				Log.e("error", e);
			}
		}else{
			// With nothing picked, no request is made and only a toast is shown.
			com.daltalia.util.T.showLong(getActivity(), "未选择商品！");
			return;
		}
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mProgressContainer.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				User user = App.getInstance().getUserService().getCurrentUser();
				try {
					String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/hannong/order/shopcar.hoyip?behavior=AddToCar", new String[]{
						"orderjson",URLEncoder.encode(orderjson.toString(), "utf-8"),
						"userid",user.mUserID,	
						"tokenid",user.mTokenID,
					});
					result = HanNongSite.getInstance().httpRequest(url);
				}catch(Exception e) {
					Log.e("error", e);
				}
				return result;
			}

			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.optInt("status");
					switch (status) {
					// On success, navigates the same way as addLocalShopCar: clears the back
					// stack, opens cart page 2 and selects the group for the order type.
					case 1:
						com.daltalia.util.T.showLong(getActivity(), json.optString("msg"));
						removeAllInBackStack(getFragmentManager());
						MainFragment f = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
						if(f != null) {
							f.pagerChange(2);
							ShopCarFragment shopCarFragment = (ShopCarFragment)f.getFragments().get(2);
							if(shopCarFragment != null) {
								switch (Integer.parseInt(ordertype)) {
								case 1:
									shopCarFragment.groupChange(1);
									break;
								case 2:
									shopCarFragment.groupChange(0);
									break;
								}
							}
						}	
						break;
					// Statuses -115 and -1 only show the server message; any other status is
					// silent.
					case -115:
						com.daltalia.util.T.showLong(getActivity(), json.optString("msg"));
                        break;
					case -1:
						com.daltalia.util.T.showLong(getActivity(), json.optString("msg"));
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					Log.e("", e);
				}finally {
					mProgressContainer.setVisibility(View.GONE);
				}
				
			}
		};
		asyncTask.execute();
	}
	
	/**
	 * Supplies the product list rows from the cached "StoreGoodList" list.
	 */
	public class RecentAdapter extends BaseAdapter {
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		private List<ProductModel> getItems(){
			// Removes by object, so only the instance chosen in the current search is dropped.
			if(newProductModel!=null){
				getDataSource().remove(newProductModel);
			}
			return getDataSource();
		}			
		
		@Override
		public int getCount() {
			// A missing cache entry gives an empty list rather than an error.
			return getItems() != null ? getItems().size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getItems() != null ? getItems().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Item item;
			// Creates a row and its holder only when no view is recycled; recycled rows reuse the
			// holder stored in their tag.
			if(convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.order_item, null);
				item = new Item();
				item.name = (TextView)convertView.findViewById(R.id.txtItemName);
				item.mLogoSpecial = (ImageView)convertView.findViewById(R.id.imgSpecial);
				item.img = (ImageView)convertView.findViewById(R.id.image);
				item.price1 = (TextView)convertView.findViewById(R.id.txtPrice1);
				item.price2 = (TextView)convertView.findViewById(R.id.txtPrice2);
				item.pricename = (TextView)convertView.findViewById(R.id.priceName);
				item.btnAdd = (TextView)convertView.findViewById(R.id.btnAdd);
				item.btnSub = (TextView)convertView.findViewById(R.id.btnSub);
				item.num = (EditText)convertView.findViewById(R.id.txtNumChange);
				convertView.findViewById(R.id.numChangeContainer).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.numContainer).setVisibility(View.GONE);
				convertView.setTag(item);
			}else {
				item = (Item)convertView.getTag();
			}
			final ProductModel model = (ProductModel)getItem(position);
			if(model != null) {
				if(model.mProductUrl != null) {
					App.getInstance().getImageLoaderService().load(item.img,model.mProductUrl);
					item.img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								jumpTo(ShowProductImgFragment.create(model.mProductUrl));
							
						}
					});
				}
				item.name.setText(model.mProductName);

				if(1==model.mIsspecal){
					DecimalFormat df = new DecimalFormat("###,###,##0.00");
					String originalprice = df.format(Double.parseDouble(model.mProductSlaePrice));
					item.pricename.setText(TxtUtil.addColorSpan(getResources().getColor(R.color.red),"特价:"));
					item.price1.setText("￥"+originalprice);
					DecimalFormat dd = new DecimalFormat("###,###,##0.00");
					String originalprice1 = dd.format(Double.parseDouble(model.mProductPrice));
					item.price2.setText(TxtUtil.addStrikeSpan("原价:  ￥"+originalprice1));
					item.price2.setVisibility(View.VISIBLE);
					item.mLogoSpecial.setVisibility(View.VISIBLE);
				}else if(model.mIsspecal == 0){
					item.pricename.setText("单价:");
					DecimalFormat dd = new DecimalFormat("###,###,##0.00");
					String originalprice = dd.format(Double.parseDouble(model.mProductPrice));
					item.price1.setText(TextUtils.concat("￥",TxtUtil.addColorSpan(getResources().getColor(R.color.red),originalprice)));
					item.price2.setVisibility(View.GONE);
					item.mLogoSpecial.setVisibility(View.GONE);
				}
				// moves the product from the list into the selected header
				item.btnAdd.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						model.mProductNum++;
						mHeadProductModels.add(model);
						getDataSource().remove(position);
						removePosition.add(position);
						mAdapter.notifyDataSetChanged();
						loadHeadView();
					}
				});
				// Stores the model under a separate key, because the plain tag already holds the
				// view holder.
				convertView.setTag(R.id.tag_data, model);
			}
			return convertView;
		}
		
		class Item {
			TextView name;
			TextView btnSub;
			EditText num;
			TextView btnAdd;
			ImageView img;
			ImageView mLogoSpecial;
			TextView price1;
			TextView price2;
			TextView  pricename;
		}
	}
	
	/**
	 * Dials the store's number with ACTION_CALL, which needs the CALL_PHONE permission and a
	 * loaded mStoreModel.
	 */
	private void callPhone() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + mStoreModel.mPhone));
		getActivity().startActivity(intent);
	}
	
}
