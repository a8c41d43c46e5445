/*
 * Lets the user pick an address on a Baidu map and sends the choice back by local broadcast when
 * the view is destroyed. The first location fix centres the map, places a draggable marker and
 * reverse-geocodes that point into the address box. Dragging the marker reverse-geocodes the new
 * point, and a timer geocodes any text typed into the box, moving the marker there. mAddress and
 * mCurrentLatLng are the state these paths overwrite and that onDestroyView sends out.
 */
package com.daltalia.canguan.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.daltalia.canguan.R;
import com.daltalia.view.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 百度地图定位与地址选择
 */
public class MapFragment extends BaseFragment {
	
	private MapView mMapView;

	private BaiduMap mBaiduMap;
	// UI相关
	private EditText mEditAddress;
	/**
	 * Starts as the create argument and is replaced by each successful lookup; the timer compares
	 * the edit box against it to detect typing.
	 */
	private String mAddress;
	private Timer mTimer;
	
	// 定位相关
	private LocationClient mLocClient;
	/**
	 * Stays null until the first fix, a drag or a geocode; while null, no coordinates are
	 * broadcast.
	 */
	private LatLng mCurrentLatLng;
	private GeoCoder geoCoder;
	
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Only the first fix moves the camera and places a marker, so the fixes that follow every
	 * second don't pull the map away from the user's choice.
	 */
	private boolean isFirstLoc = true;// 是否首次定位
	
	/**
	 * Puts the starting address in the arguments under Address, where init reads it.
	 */
	public static MapFragment create(String address)
	{
		Bundle bundle = new Bundle();
		bundle.putString("Address", address);
		MapFragment fragment = new MapFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	protected int getTitleResID() {
		return R.string.map_location;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_map_layout;
	}
	
	@Override
	protected void init() {
		super.init();
		mAddress = getArguments().getString("Address");
		mEditAddress = (EditText) findViewById(R.id.editAddress);
		mEditAddress.setText(mAddress);
		
		// 地图初始化
		mMapView = (MapView) findViewById(R.id.mapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a new fix every 1000 ms; each one updates the location dot.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		mBaiduMap.setOnMarkerDragListener(getMarkerDragListener());
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(getGeoCoderResultListener());
		
		mTimer = new Timer();
		//延迟3秒后每5秒检查一次输入的地址是否改变
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if(getView() != null)
				getView().post(new Runnable() {
					@Override
					public void run() {
						// A successful geocode writes the same address to mAddress and the box, so
						// the next tick sees no change and sends no repeat query.
						if(mEditAddress.getText() != null && !mEditAddress.getText().toString().equalsIgnoreCase(mAddress)) {
							GeoCodeOption opt = new GeoCodeOption();
							// City is left empty; the typed text alone drives the lookup.
							opt.city("");
							opt.address(mEditAddress.getText().toString());
							geoCoder.geocode(opt);
						}
					}
				});
			}
		}, 3000, 5000);
	}
	@Override
	public void onDestroyView() {
		// Latitude and Longitude go out as strings, and only when a point was chosen; Address may
		// still be the original argument.
		Intent intent = new Intent("Action_Location");
		intent.putExtra("Address", mAddress);
		if(mCurrentLatLng != null) {
			intent.putExtra("Latitude", mCurrentLatLng.latitude+"");
			intent.putExtra("Longitude", mCurrentLatLng.longitude+"");
		}
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops the timer, geocoder and location client before the map is destroyed; mMapView is
		// set to null so any late location callback returns early.
		mTimer.cancel();
		geoCoder.destroy();
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	private void moveMarker() {
		// Decodes the icon as if drawn at xhigh density (320 dpi) and scales it to the screen;
		// e.g. on a 480 dpi screen it is drawn at 1.5 times its pixel size.
		BitmapFactory.Options options = new BitmapFactory.Options();
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    options.inScreenDensity = metrics.densityDpi;
	    options.inTargetDensity = metrics.densityDpi;
	    options.inDensity = DisplayMetrics.DENSITY_XHIGH ;
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.pointer, options);
		// Adds a marker without removing old ones; the geocode path clears the map first.
		OverlayOptions opt = new MarkerOptions().position(mCurrentLatLng).icon(BitmapDescriptorFactory.fromBitmap(icon)).draggable(true);
		mBaiduMap.addOverlay(opt);
	}
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				// The first fix becomes the chosen point, is reverse-geocoded to fill the address
				// box, and gets the marker.
				mCurrentLatLng = new LatLng(location.getLatitude(),location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mCurrentLatLng);
				mBaiduMap.animateMapStatus(u);
				ReverseGeoCodeOption geoOpt = new ReverseGeoCodeOption();
				geoOpt.location(mCurrentLatLng);
				geoCoder.reverseGeoCode(geoOpt);
				moveMarker();
			}
		}
		public void onReceivePoi(BDLocation poiLocation) {}
	}
	
	private OnGetGeoCoderResultListener getGeoCoderResultListener()
	{
		return new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// A failed lookup leaves the address and the box unchanged.
				if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					mAddress = result.getAddress();
					mEditAddress.setText(mAddress);
					mEditAddress.setSelection(mAddress.length());
				}
			}
			
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					// Also moves the chosen point to the geocoded location and redraws the marker
					// there after clearing old overlays.
					mAddress = result.getAddress();
					mEditAddress.setText(mAddress);
					mEditAddress.setSelection(mAddress.length());
					mCurrentLatLng = result.getLocation();
					
					mBaiduMap.clear();
					moveMarker();
				}
			}
		};
	}
	
	private BaiduMap.OnMarkerDragListener getMarkerDragListener()
	{
		return new BaiduMap.OnMarkerDragListener() {
			public void onMarkerDrag(Marker marker) {}
			public void onMarkerDragStart(Marker marker) {}
			public void onMarkerDragEnd(Marker marker) {
				// The dropped marker's position becomes the chosen point; the address box follows
				// once the reverse geocode returns.
				mCurrentLatLng = marker.getPosition();
				ReverseGeoCodeOption opt = new ReverseGeoCodeOption();
				opt.location(mCurrentLatLng);
				geoCoder.reverseGeoCode(opt);
			}
		};
	}
}
