/*
 * Shows a shopping cart as a list with pinned headers, where products are grouped under store
 * headers and each store ends with a footer of subtotals. Users can check items, change quantities
 * and delete lines. Subclasses supply the cart type and the list of OrderModel store groups. The
 * adapter flattens that list into rows on every call, so the check flags and quantities on
 * OrderModel and ProductModel are the shared state behind both the row views and the page-wide
 * totals. When logged in, changes go through ShopCarService or a server request, whose events
 * arrive through a property listener; when logged out, the models are edited in place and the list
 * is redrawn.
 */
package com.daltalia.canguan.view.shopcar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.log.Log;
import com.daltalia.model.OrderModel;
import com.daltalia.model.ProductModel;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.ShopCarService;
import com.daltalia.util.StringUtils;
import com.daltalia.util.T;
import com.daltalia.util.TxtUtil;
import com.daltalia.view.third.PinnedSectionListView;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Subclasses decide which cart this is through getType and which live list is shown through
 * getDataSource.
 */
public abstract class BaseShopCarListFragment extends BaseResFragment {

	private ListView mListView;
	private ShopCarAdapter mAdapter;
	private TextView btnOrder;
	private CheckBox mCheckAll;
	/**
	 * Page-wide price of all checked products, rewritten each time a store header row is bound.
	 */
	protected TextView mPriceAll;
	/**
	 * Page-wide count of checked products, followed by a unit suffix.
	 */
	private TextView mVarietyAll;
	/**
	 * Overlay shown while a deletion runs.
	 */
	protected View mProgressContainer;
	protected View mNoDataContent;
	protected View mShopcarContent;

	/**
	 * Passed to ShopCarService.getShopCar and, as a string, to StoreGoodFragment.create. Only
	 * values 1 and 2 get an order button label in init.
	 */
	public abstract int getType();

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_shopcar_list;
	}

	@Override
	protected void init() {
		super.init();

		mProgressContainer = findViewById(R.id.progressContainer);

		mNoDataContent = findViewById(R.id.noDataContent);
		// Both panels start hidden, and refresh or the deletion paths later decide which one to
		// show.
		mNoDataContent.setVisibility(View.GONE);

		mShopcarContent = findViewById(R.id.shopcarContent);
		mShopcarContent.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.listView);
		// The adapter only exists from here on, so getAdapter returns null before init runs.
		mListView.setAdapter(mAdapter = new ShopCarAdapter());

		btnOrder = (TextView) findViewById(R.id.btnOrder);
		btnOrder.setOnClickListener(this);

		mCheckAll = (CheckBox) findViewById(R.id.check_allSelect);
		mPriceAll = (TextView) findViewById(R.id.txtPriceAll);
		mVarietyAll = (TextView) findViewById(R.id.txtVarietyAll);

		// Select-all clicks go to onClick, which copies the box state into every model.
		mCheckAll.setOnClickListener(this);

		switch (getType()) {
		case 1:
			btnOrder.setText("支付下单");
			break;
		case 2:
			btnOrder.setText("立即下单");
			break;
		}

		// Called last so that every view looked up above exists before refresh touches it.
		refresh();
	}

	/**
	 * Must return the same mutable list on each call, because the adapter, onHiddenChanged and
	 * both deletion paths change it in place and expect later calls to see the change. May return
	 * null.
	 */
	public abstract List<OrderModel> getDataSource();

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		List<OrderModel> models = getDataSource();
		if (!hidden) {
			if (models != null) {
				// With an empty cart no header row is ever bound, so the totals that header
				// binding normally writes are reset here.
				if (models.size() <= 0) {
					mCheckAll.setChecked(false);
					mCheckAll.setText("全选");
					mPriceAll.setText("￥" + StringUtils.getPrice(0.0));
					mVarietyAll.setText("0种");
				}
				// Drops store groups whose product list became empty, using the iterator's own
				// remove so the loop stays valid.
				Iterator<OrderModel> iterator = models.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().mProductModels.size() <= 0) {
						iterator.remove();
					}
				}
			}

			mAdapter.notifyDataSetChanged();
		}
		// Runs whether the fragment was hidden or shown.
		refresh();
	}

	@Override
	protected void registerListener() {
		super.registerListener();
		App.getInstance()
				.getService("ShopCar_Service", ShopCarService.class)
				.addPropertyChangeListener(this);
	}

	@Override
	public void refresh() {
		super.refresh();

		// Logged in, only the service fetch is started, and the panels are left as they are here.
		if (App.getInstance().getUserService().isLogin()) {
			App.getInstance()
					.getService("ShopCar_Service", ShopCarService.class)
					.getShopCar(getType());
		} else {
			// Skips view work when mRootView is null, i.e. before the view exists.
			if (mRootView != null) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if (getDataSource() != null && getDataSource().size() > 0) {
					mNoDataContent.setVisibility(View.GONE);
					mShopcarContent.setVisibility(View.VISIBLE);
				} else {
					// Only the empty panel is shown, and mShopcarContent keeps whatever visibility
					// it had before.
					mNoDataContent.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with registerListener so the service stops notifying this fragment once its views
		// are gone.
		App.getInstance()
				.getService("ShopCar_Service", ShopCarService.class)
				.removePropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);

		// Handles only the quantity-change success event: its new value is shown as toast text and
		// the list is redrawn so the new quantity and totals appear.
		if ("Pro_ChangeNum_Success"
				.equalsIgnoreCase(event.getPropertyName())) {
			T.showShort(getActivity(), (String) event.getNewValue());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// The list is read before the base class handles the click.
		List<OrderModel> models = getDataSource();
		super.onClick(v);
		switch (v.getId()) {
		case R.id.check_allSelect:
			if (models == null) {
				T.showLong(getActivity(), "未添加商品到购物车");
				return;
			}
			if (models.size() <= 0) {
				T.showLong(getActivity(), "未添加商品到购物车");
				mCheckAll.setChecked(false);
				mCheckAll.setText("全选");
				return;
			}
			// Copies the box state to every store and every product, so the next rebind shows all
			// items checked or none.
			for (OrderModel orderModel : models) {
				orderModel.mCheckFlag = ((CheckBox) v).isChecked();
				for (ProductModel productModel : orderModel.mProductModels) {
					productModel.mCheckFlag = ((CheckBox) v).isChecked();
				}
			}
			mAdapter.notifyDataSetChanged();
			break;
		}

		// a click on a store header opens that store's goods
		if (v.getTag() != null && v.getTag() instanceof SectionHolder) {
			// The tag is the SectionHolder set on header rows in getView, whose click listener is
			// this fragment.
			OrderModel model = ((SectionHolder) v.getTag()).model;
			jumpTo(StoreGoodFragment.create(String.valueOf(getType()),
					model.mStoreModel.mStoreId, model.mStoreModel.mStoreName));
		}
	}

	public ShopCarAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Serves the store groups as flat rows of four kinds: a store header, a product, a store
	 * footer of totals, and a spacer.
	 */
	public class ShopCarAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		/**
		 * Taken from the activity when the adapter is built, which is why the adapter is created
		 * in init.
		 */
		LayoutInflater mInflater = getActivity().getLayoutInflater();

		public List<OrderModel> getModels() {
			return getDataSource();
		}

		/**
		 * Builds a new list on each call. For each store it adds the OrderModel, then each
		 * ProductModel, then a TotalModel of that store's checked products, then an empty string
		 * as a spacer row. For example, checked lines of 2 × 3.5 regular and 1 × 4.0 special give
		 * price 11.0, total 3 and variety 2.
		 */
		public List<Object> getItems() {
			List<OrderModel> models = getModels();
			List<Object> objects = new ArrayList<Object>();

			if (models != null) {
				for (OrderModel model : models) {
					objects.add(model);

					int total = 0;
					int variety = 0;
					double price = 0;
					TotalModel totalModel = new TotalModel();

					for (ProductModel product : model.mProductModels) {
						objects.add(product);

						// Special products (mIsspecal 1) are priced from the sale price string and
						// regular ones (0) from the list price. Any other value adds to total and
						// variety but not to price. An unparsable price string makes parseDouble
						// throw.
						if (product.mCheckFlag) {
							if (product.mIsspecal == 1) {
								price += Double
										.parseDouble(product.mProductSlaePrice)
										* product.mProductNum;
							} else if (product.mIsspecal == 0) {
								price += Double
										.parseDouble(product.mProductPrice)
										* product.mProductNum;
							}

							total += product.mProductNum;
							variety++;
						}
					}
					totalModel.mPrice = price;
					totalModel.mTotal = total;
					totalModel.mVariety = variety;

					objects.add(totalModel);

					String str = "";
					objects.add(str);

				}
			}

			return objects;
		}

		@Override
		public Object getItem(int position) {

			// getItems never returns null, and each call here rebuilds the whole row list.
			return getItems() != null ? getItems().get(position) : null;
		}

		@Override
		public int getCount() {

			return getItems() != null ? getItems().size() : 0;
		}

		@Override
		public long getItemId(int position) {

			// Ids are positions, so they shift whenever a row is added or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SectionHolder section = null;
			ItemHolder item = null;
			FootHolder foot = null;
			View view = convertView;
			// ListView only hands back a recycled view of the same type, so the tag cast below
			// matches the kind of row.
			int type = this.getItemViewType(position);

			switch (type) {
			case 0:
				if (convertView == null) {
					view = mInflater.inflate(R.layout.order_header, null);
					section = new SectionHolder();
					section.check = (CheckBox) view
							.findViewById(R.id.checkSection);
					section.check.setVisibility(View.VISIBLE);
					section.name = (TextView) view
							.findViewById(R.id.txtDistributorName);
					// Header clicks reach the fragment's onClick, which opens that store's goods.
					view.setOnClickListener(BaseShopCarListFragment.this);
					view.setTag(section);
				} else {
					if (view.getTag() instanceof SectionHolder) {
						section = (SectionHolder) view.getTag();
					}
				}
				break;
			case 1:
				if (convertView == null) {

					view = mInflater.inflate(R.layout.order_item, null);

					item = new ItemHolder();
					item.check = (CheckBox) view.findViewById(R.id.checkItem);
					item.check.setVisibility(View.VISIBLE);
					item.name = (TextView) view.findViewById(R.id.txtItemName);
					item.mLogoSpecial = (ImageView) view
							.findViewById(R.id.imgSpecial);
					item.img = (ImageView) view.findViewById(R.id.image);
					item.price1 = (TextView) view.findViewById(R.id.txtPrice1);
					item.price2 = (TextView) view.findViewById(R.id.txtPrice2);
					item.pricename = (TextView) view
							.findViewById(R.id.priceName);
					item.btnAdd = (TextView) view.findViewById(R.id.btnAdd);
					item.btnSub = (TextView) view.findViewById(R.id.btnSub);
					item.num = (TextView) view.findViewById(R.id.txtNumChange);

					// Shows the quantity-change container and hides numContainer, so the plus and
					// minus buttons are usable.
					view.findViewById(R.id.numChangeContainer).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.numContainer).setVisibility(
							View.GONE);

					item.img.setOnClickListener(BaseShopCarListFragment.this);

					view.setTag(item);

				} else {
					if (view.getTag() instanceof ItemHolder) {
						item = (ItemHolder) view.getTag();
					}
				}

				break;
			case 2:
				if (convertView == null) {

					view = mInflater.inflate(R.layout.order_footer, null);

					foot = new FootHolder();

					// Hides the footer sections not used in the cart, leaving only variety, total
					// and price.
					view.findViewById(R.id.layoutSince).setVisibility(View.GONE);
					view.findViewById(R.id.layoutDelivery).setVisibility(
							View.GONE);
					view.findViewById(R.id.layoutOrderDetail).setVisibility(
							View.GONE);
					view.findViewById(R.id.layoutOrderTime).setVisibility(
							View.GONE);

					foot.variety = (TextView) view
							.findViewById(R.id.txtVariety);
					foot.total = (TextView) view.findViewById(R.id.txtTotal);
					foot.price = (TextView) view
							.findViewById(R.id.txtTotalPrice);
					view.setTag(foot);

				} else {
					if (view.getTag() instanceof FootHolder) {
						foot = (FootHolder) view.getTag();
					}
				}

				break;
			case 3:

				// Spacer rows have no holder, and nothing is bound to them below.
				if (convertView == null) {

					view = mInflater.inflate(R.layout.empty_layout, null);
				} else {
					view = convertView;
				}
				break;
			}

			// bind data
			Object model = getItems().get(position);
			if (model != null) {
				switch (type) {
				case 0:
					OrderModel mOrderModel = (OrderModel) model;

					section.name.setText(mOrderModel.mStoreModel.mStoreName);
					// A store's check follows its products: it is checked only when every product
					// is checked. The flag is written inside the loop, so the last product
					// decides, and a store with no products keeps its old flag.
					int n = 0;
					for (ProductModel productModel : mOrderModel.mProductModels) {
						if (productModel.mCheckFlag) {
							n++;
						}
						if (n == mOrderModel.mProductModels.size()) {
							mOrderModel.mCheckFlag = true;
						} else {
							mOrderModel.mCheckFlag = false;
						}
					}

					// Applies the same rule one level up to the select-all box, using each store's
					// current flag.
					n = 0;
					for (OrderModel orderModel : getModels()) {
						if (orderModel.mCheckFlag) {
							n++;
						}
						if (n == getModels().size()) {
							mCheckAll.setChecked(true);
							mCheckAll.setText("全不选");
						} else {
							mCheckAll.setChecked(false);
							mCheckAll.setText("全选");
						}
					}

					// Recomputes the page totals across all stores every time any header is bound.
					// quantity counts checked products, not units, so 3 units of one product add
					// 1.
					double opre = 0;
					double pre = 0;
					int quantity = 0;
					for (OrderModel orderModel : getModels()) {
						opre = 0;
						for (ProductModel productModel : orderModel.mProductModels) {
							if (productModel.mCheckFlag) {
								if (productModel.mIsspecal == 1) {
									opre += Double
											.parseDouble(productModel.mProductSlaePrice)
											* productModel.mProductNum;
								} else if (productModel.mIsspecal == 0) {
									opre += Double
											.parseDouble(productModel.mProductPrice)
											* productModel.mProductNum;
								}
								quantity++;
							}

						}
						pre += opre;
					}

					mPriceAll.setText("￥" + StringUtils.getPrice(pre));
					mVarietyAll.setText(quantity + "种");

					section.check.setChecked(mOrderModel.mCheckFlag);
					section.model = mOrderModel;
					// Listeners are rebuilt on every bind so a recycled view always acts on the
					// model it currently shows.
					section.check
							.setOnClickListener(SectionClickListener(mOrderModel));
					break;
				case 1:
					ProductModel productModel = (ProductModel) model;
					item.name.setText(productModel.mProductName);
					App.getInstance().getImageLoaderService()
							.load(item.img, productModel.mProductUrl);

					item.num.setText(String.valueOf(productModel.mProductNum));

					// Special items show the sale price, the struck-through list price and the
					// special logo. Regular items show the list price alone.
					if (1 == productModel.mIsspecal) {
						String originalprice = StringUtils
								.getPrice(productModel.mProductSlaePrice);
						item.pricename.setText(TxtUtil.addColorSpan(
								getResources().getColor(R.color.red), "特价:"));
						item.price1.setText("￥" + originalprice);
						item.price2.setText(TxtUtil.addStrikeSpan("原价:￥"
								+ StringUtils.getPrice(productModel.mProductPrice)));
						item.price2.setVisibility(View.VISIBLE);
						item.mLogoSpecial.setVisibility(View.VISIBLE);
					} else if (productModel.mIsspecal == 0) {
						item.pricename.setText("单价:");
						item.price1.setText(TextUtils.concat("￥",
								TxtUtil.addColorSpan(
										getResources().getColor(R.color.red),
										StringUtils
												.getPrice(productModel.mProductPrice))));
						item.price2.setVisibility(View.GONE);
						item.mLogoSpecial.setVisibility(View.GONE);
					}

					item.check.setChecked(productModel.mCheckFlag);
					// Each button gets its own listener instance, so each has its own n field.
					item.btnAdd.setOnClickListener(ItemClickListener(productModel));
					item.btnSub.setOnClickListener(ItemClickListener(productModel));
					item.check.setOnClickListener(ItemClickListener(productModel));
					// A long press offers to delete this product.
					view.setOnLongClickListener(ItemLongClickListener(productModel));
					break;
				case 2:
					TotalModel totalModel = (TotalModel) model;

					foot.price.setText("￥"
							+ StringUtils.getPrice(totalModel.mPrice));
					// Footer shows this store's checked subtotals from the TotalModel built in
					// getItems.
					foot.total.setText(totalModel.mTotal + "斤");
					foot.variety.setText(totalModel.mVariety + "种");
					break;

				}
			}

			return view;
		}

		/**
		 * Sets the store and all its products to the box state, and the redraw then recalculates
		 * the header flags and page totals.
		 */
		private View.OnClickListener SectionClickListener(
				final OrderModel sectionModel) {
			return new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.checkSection:
						sectionModel.mCheckFlag = ((CheckBox) v).isChecked();
						for (ProductModel productModel : sectionModel.mProductModels) {

							productModel.mCheckFlag = sectionModel.mCheckFlag;
						}
						notifyDataSetChanged();
						break;
					}
				}
			};
		}

		private View.OnLongClickListener ItemLongClickListener(
				final ProductModel longClickModel) {
			return new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					new AlertDialog.Builder(getActivity())
							.setTitle("删除商品")
							.setMessage(
									"是否从购物车删除" + longClickModel.mProductName)
							.setPositiveButton("删除",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Logged in, the line is deleted on the server by
											// shopping car id; otherwise it is removed locally by
											// mTmerID.
											if (App.getInstance()
													.getUserService().isLogin()) {
												asyncDelMer(longClickModel.mShopCarId);
											} else {
												delMerFromShopCar(longClickModel.mTmerID);
											}
										}
									}).setNegativeButton("取消", null).show();

					// Returns false, so the long click is reported as not consumed.
					return false;
				}
			};
		}

		private View.OnClickListener ItemClickListener(final ProductModel itemModel) {
			return new View.OnClickListener() {

				// Holds the quantity the button would produce.
				int n = 0;;

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.checkItem:
						itemModel.mCheckFlag = ((CheckBox) v).isChecked();
						notifyDataSetChanged();
						break;
					// Decrement. Reaching 0 asks to delete instead of storing 0: quantity 1 gives
					// n 0 and opens the dialog, while quantity 3 gives 2.
					case R.id.btnSub:
						n = itemModel.mProductNum;
						n--;
						if (n <= 0) {
							new AlertDialog.Builder(getActivity())
									.setTitle("删除商品")
									.setMessage(
											"是否从购物车删除"
													+ itemModel.mProductName)
									.setPositiveButton(
											"删除",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (App.getInstance()
															.getUserService()
															.isLogin()) {
														asyncDelMer(itemModel.mShopCarId);
													} else {
														delMerFromShopCar(itemModel.mTmerID);
													}
												}
											}).setNegativeButton("取消", null)
									.show();

						} else {
							// Logged in, mProductNum is left unchanged here, and the new quantity
							// and the model are handed to the service.
							if (App.getInstance().getUserService().isLogin()) {
								App.getInstance()
										.getService("ShopCar_Service",
												ShopCarService.class)
										.asyncChangeNum(itemModel.mShopCarId,
												n, itemModel);
							} else {
								itemModel.mProductNum = n;

								mAdapter.notifyDataSetChanged();
							}

						}
						break;
					case R.id.btnAdd:
						n = itemModel.mProductNum;
						n++;
						if (App.getInstance().getUserService().isLogin()) {
							App.getInstance()
									.getService("ShopCar_Service",
											ShopCarService.class)
									.asyncChangeNum(itemModel.mShopCarId, n,
											itemModel);
						} else {
							// Offline, special items are capped at mProductMount: with stock 5 and
							// quantity 5, n becomes 6, is set back to 5 and a toast shows the
							// stock. Regular items, and any item while logged in, get no cap here.
							if (itemModel.mIsspecal == 1
									&& n > itemModel.mProductMount) {
								n = itemModel.mProductMount;
								T.showShort(getActivity(), "库存量仅有"
										+ n + "斤");
							}
							itemModel.mProductNum = n;

							mAdapter.notifyDataSetChanged();
						}
						break;
					}

				}
			};
		}

		@Override
		public int getViewTypeCount() {

			// Header, product, footer and spacer rows.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {

			// OrderModel maps to 0, ProductModel to 1, TotalModel to 2 and anything else, such as
			// the spacer string, to 3.
			return getItem(position) instanceof OrderModel ? 0
					: (getItem(position) instanceof ProductModel ? 1
							: (getItem(position) instanceof TotalModel ? 2 : 3));
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {

			// Only store headers stay pinned at the top while scrolling.
			return viewType == 0;
		}

		// 通过购物车ID从服务器购物车删除商品
		public void asyncDelMer(final String shoppingcarid) {
			// Captured before the task so onPostExecute edits the same list it started from.
			final List<OrderModel> models = getDataSource();

			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					mProgressContainer.setVisibility(View.VISIBLE);
				}

				@Override
				protected String doInBackground(Void... args) {
					// Stays empty if the request throws, and new JSONObject on the empty string
					// then throws in onPostExecute, which lands in its catch and shows a busy
					// toast.
					String result = "";
					try {

						User user = App.getInstance().getUserService()
								.getCurrentUser();
						String url = HanNongSite
								.generateRequestUrl(
										"https://203.0.113.10:8080/app/order/shopcar.hoyip?behavior=DeleteOneFromCar",
										new String[] { "shoppingcarid",
												shoppingcarid, "userid",
												user.mUserID, "tokenid",
												user.mTokenID });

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
						int status = json.getInt("status");

						// Status 1 means deleted. Any other status shows the server's msg text and
						// leaves the cart unchanged.
						switch (status) {
						case 1:
							// Starts as a fresh model, so for a store without the deleted line the
							// remove below finds nothing.
							ProductModel mProductModel = new ProductModel();
							for (Iterator<OrderModel> iterator = models.iterator(); iterator.hasNext();) {
								OrderModel orderModel = iterator.next();
								for (ProductModel productModel : orderModel.mProductModels) {
									if (shoppingcarid
											.equals(productModel.mShopCarId)) {
										productModel.mCheckFlag = false;
										mProductModel = productModel;
										getItems().remove(productModel);
									}
								}
								orderModel.mProductModels.remove(mProductModel);
								if (orderModel.mProductModels.size() <= 0) {
									getItems().remove(orderModel);
									// Removes a store left empty from the data source itself,
									// through the iterator so the outer loop stays valid.
									iterator.remove();
								}

								// getItems is rebuilt from the shrunken models. When nothing is
								// left, no header binds, so the totals are reset here.
								if (getItems().size() <= 0) {
									mCheckAll.setChecked(false);
									mCheckAll.setText("全选");
									mPriceAll.setText("￥"
											+ StringUtils.getPrice(0.0));
									mVarietyAll.setText("0种");
								}
							}
							// Picks the panel to show from what remains in the data source.
							if (getDataSource() != null
									&& getDataSource().size() > 0) {
								mAdapter.notifyDataSetChanged();
								if (mNoDataContent.getVisibility() == View.VISIBLE) {
									mNoDataContent.setVisibility(View.GONE);
								}
								if (mShopcarContent.getVisibility() == View.GONE) {
									mShopcarContent
											.setVisibility(View.VISIBLE);
								}
							} else {
								mNoDataContent.setVisibility(View.VISIBLE);
								mAdapter.notifyDataSetChanged();
							}

							break;
						default:
							T.showLong(getActivity(), json.optString("msg"));
							break;
						}

					} catch (Exception e) {
						Log.e("error", e);
						T.showShort(getActivity(), "系统繁忙");
					} finally {
						// Hides the overlay whether the deletion succeeded, was refused or failed.
						mProgressContainer.setVisibility(View.GONE);
					}
				}
			}.execute();
		}

		/**
		 * Local deletion for logged-out carts, matching the line by mTmerID and using the same
		 * store cleanup as asyncDelMer. It runs synchronously, so the overlay is shown and hidden
		 * within this one call.
		 */
		public void delMerFromShopCar(String tmerid) {
			mProgressContainer.setVisibility(View.VISIBLE);
			List<OrderModel> models = getDataSource();
			ProductModel mProductModel = new ProductModel();
			for (Iterator<OrderModel> iterator = models.iterator(); iterator.hasNext();) {
				OrderModel orderModel = iterator.next();
				for (ProductModel productModel : orderModel.mProductModels) {
					if (tmerid.equals(productModel.mTmerID)) {
						productModel.mCheckFlag = false;
						mProductModel = productModel;
						getItems().remove(productModel);
					}
				}

				orderModel.mProductModels.remove(mProductModel);
				if (orderModel.mProductModels.size() <= 0) {
					getItems().remove(orderModel);
					iterator.remove();
				}

				if (getItems().size() <= 0) {
					mCheckAll.setChecked(false);
					mCheckAll.setText("全选");
					mPriceAll.setText("￥" + StringUtils.getPrice(0.0));
					mVarietyAll.setText("0种");
				}
			}

			// refresh redraws the list and chooses the panel from the shrunken data source while
			// logged out.
			refresh();

			mProgressContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Tag of a header row. model is kept so a header click knows which store to open.
	 */
	class SectionHolder {
		TextView name;
		CheckBox check;
		OrderModel model;
	}

	/**
	 * One store's sums over its checked products: mTotal adds units, mVariety counts products and
	 * mPrice adds price times quantity.
	 */
	static class TotalModel {
		public int mTotal = 0;
		public double mPrice = 0;
		public int mVariety = 0;
	}

	/**
	 * Tag of a product row, holding its views so binding skips findViewById.
	 */
	class ItemHolder {
		TextView name;
		ImageView img;
		ImageView mLogoSpecial;
		TextView price1;
		TextView price2;
		TextView pricename;
		TextView num;
		CheckBox check;

		TextView btnAdd;
		TextView btnSub;
	}

	/**
	 * Tag of a store footer row, holding the three subtotal views.
	 */
	class FootHolder {
		TextView variety;
		TextView total;
		TextView price;
	}

}
