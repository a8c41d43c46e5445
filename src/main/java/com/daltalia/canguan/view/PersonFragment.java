/*
 * Shows the user's profile page with nickname, avatar and order, message and collection counts
 * fetched from the server, and sends taps on its rows to other fragments or to login. Tapping the
 * avatar opens a two-button popup. The camera path (request 4, then crop request 1) and the
 * gallery path (request 2, then crop request 3) each end by writing an image file, keeping its
 * path in mLastSavePhotoPath and handing it to the upload service. The fragment listens to that
 * service, and setAvatar posts each uploaded URL to the server, then stores it in preferences and
 * on the current user. registerListener runs again each time the page is shown, so the counts and
 * listener follow the current login state.
 */
package com.daltalia.canguan.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.coupon.CouponFragment;
import com.daltalia.canguan.view.order.OrderFragment;
import com.daltalia.canguan.view.person.MsgFragment;
import com.daltalia.canguan.view.person.SafeFragment;
import com.daltalia.canguan.view.person.SettingFragment;
import com.daltalia.canguan.view.store.StoreCollectFragment;
import com.daltalia.log.Log;
import com.daltalia.model.ImageModel;
import com.daltalia.model.User;
import com.daltalia.service.HanNongSite;
import com.daltalia.service.UpLoadImageService;
import com.daltalia.util.T;
import com.daltalia.util.Util;
import com.daltalia.view.custom.SlidePopWin;

import java.beans.PropertyChangeEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonFragment extends BaseResFragment {
	/**
	 * The camera writes its full-size shot to this name in the external storage root, and each
	 * capture overwrites the last one.
	 */
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
	private SlidePopWin mTakePhotoWin;
	private TextView mTxtBind;
	private TextView mTxtNickName;
	private ImageView mImgAvatar;
	private TextView mOrderNum;
	private TextView mMsgNum;
	private TextView mCollectNum;
	private ImageView mRedSpot;
    private TextView mTxtUnlogin;

	private View mProgressContainer;
	/**
	 * Target of a pending upload: set only when the avatar is tapped and cleared after a
	 * successful save. It is checked before uploading and in propertyChange, so upload events
	 * change the avatar only for uploads started here.
	 */
	private ImageView mCurrentImageView;
	/**
	 * Set in takePhoto only when external storage is mounted; the crop and thumbnail steps read
	 * it.
	 */
	private File tempFile;
	/**
	 * Path of the last image file prepared for upload. The gallery path sets it before cropping,
	 * the camera path sets it to the thumbnail, and setAvatar shows this local file after a
	 * successful save.
	 */
	private String mLastSavePhotoPath;
    /**
     * Destination chosen in onClick; null means no navigation follows.
     */
    private Fragment fragment;

    @Override
	protected int getLayoutID() {
		return R.layout.fragment_person;
	}

	@Override
	protected void init() {
		super.init();
		mProgressContainer = findViewById(R.id.progressContainer);
		mTxtBind = (TextView) findViewById(R.id.txtBind);
		mTxtNickName = (TextView) findViewById(R.id.txtNickName);
		mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		mOrderNum = (TextView) findViewById(R.id.orderNum);
		mMsgNum = (TextView) findViewById(R.id.msgNum);
		mCollectNum = (TextView) findViewById(R.id.collectNum);
		mRedSpot = (ImageView) findViewById(R.id.redspot);
        mTxtUnlogin = (TextView) findViewById(R.id.txtUnlogin);
		// The avatar and the unlogin text are not in this list; registerListener attaches their
		// listeners depending on login state.
		int[] ids = new int[] { R.id.setting, R.id.orderContainer,
				R.id.msgContainer, R.id.collectContainer,R.id.couponContainer, R.id.safeContainer };
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Drops any earlier registration before registerListener adds the fragment again when
		// logged in.
		if (!hidden) {
			App.getInstance()
					.getService("UpLoadImage_Service", UpLoadImageService.class)
					.removePropertyChangeListener(this);
			registerListener();
		}
	}

	@Override
	protected void registerListener() {
		if (App.getInstance().getUserService().isLogin()) {

			asyncGetNum();
			mImgAvatar.setOnClickListener(this);
			mTxtBind.setText(this.getString(R.string.bind));
			User u = App.getInstance().getUserService().getCurrentUser();
			mTxtNickName.setText(u.mNickName);
			mTxtNickName.setVisibility(View.VISIBLE);
			mTxtUnlogin.setVisibility(View.GONE);
			App.getInstance().getImageLoaderService()
					.load(mImgAvatar, u.mAvatar, R.drawable.default_avatar);
			App.getInstance()
					.getService("UpLoadImage_Service", UpLoadImageService.class)
					.addPropertyChangeListener(this);
		} else {
			// Guest state: the avatar is no longer clickable, the unlogin text takes taps, and all
			// counts and the red spot are cleared.
			mImgAvatar.setImageResource(R.drawable.default_avatar);
			mTxtBind.setText(this.getString(R.string.unbind));
            mImgAvatar.setOnClickListener(null);
            mTxtUnlogin.setOnClickListener(this);
			mTxtNickName.setVisibility(View.GONE);
            mTxtUnlogin.setVisibility(View.VISIBLE);
			mOrderNum.setText("");
			mMsgNum.setText("");
			mCollectNum.setText("");
			mRedSpot.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		App.getInstance()
				.getService("UpLoadImage_Service", UpLoadImageService.class)
				.removePropertyChangeListener(this);
	}

	@Override
	public void onClick(View v) {
        String msg = "";
		super.onClick(v);
// 上传图像流程： 点击头像 -> 弹框『拍照』『从相册选择』 -> 拍照跳转拍照 系统相机或选择跳转相册
		switch (v.getId()) {
		// btnTop and btnBottom are the popup buttons shown from the imgAvatar case. Each closes
		// the popup before opening the camera or the gallery and leaves fragment null, so no page
		// is opened below.
		case R.id.btnTop:
            if (App.getInstance().getUserService().isLogin()) {
                fragment = null;
                if (mTakePhotoWin != null) {
                    mTakePhotoWin.dismiss();
                    mTakePhotoWin = null;
                }
                takePhoto();
            }else{
                // Returning here skips the navigation block below for guests.
                return;
            }
			break;
		case R.id.btnBottom:
            if (App.getInstance().getUserService().isLogin()) {
                fragment = null;
			if (mTakePhotoWin != null) {
				mTakePhotoWin.dismiss();
				mTakePhotoWin = null;
			}
			pickPhoto();
            }else{
                return;
            }
			break;
		case R.id.setting:
            fragment = new SettingFragment();
			break;
        // Marks the avatar as the upload target, then shows the popup at the bottom of the
        // activity's container view.
        case R.id.imgAvatar:
                fragment = null;
                if (App.getInstance().getUserService().isLogin()) {
                    this.mCurrentImageView = this.mImgAvatar;
                    mTakePhotoWin = new SlidePopWin(getActivity(), this);
                    mTakePhotoWin.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.BOTTOM, 0, 0);
                    mTakePhotoWin.setTop(View.VISIBLE, "拍照");
                    mTakePhotoWin.setBottom(View.VISIBLE, "从相册选择");
                } else {
                    return;
                }
            break;
		case R.id.safeContainer:
            fragment = new SafeFragment();
			break;
		case R.id.orderContainer:
            fragment = new OrderFragment();
			break;
		case R.id.msgContainer:
            fragment = new MsgFragment();
			break;
		case R.id.collectContainer:
            fragment = new StoreCollectFragment();
			break;
		case R.id.couponContainer:
            fragment = new CouponFragment();
			break;
		}

        // Logged in: the order and collection pages open directly only for a verified user; other
        // pages always open directly.
        if (App.getInstance().getUserService().isLogin()) {
            if (fragment != null) {
                if(v.getId()==R.id.collectContainer || v.getId()==R.id.orderContainer) {
                    if(App.getInstance().getUserService().isVerify()){
                        jumpTo(fragment);
                    }else{
                        // The field is copied into a final local because it can change before
                        // MainFragment's verification calls back with the deferred jump.
                        MainFragment mainFragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
                        final Fragment target = fragment;
                        if (fragment != null) {
                            mainFragment.asyncVerifyMerReg(new Runnable() {
                                @Override
                                public void run() {
                                    jumpTo(target);
                                }
                            });
                        }
                    }
                }else {
                    jumpTo(fragment);
                }
            }
        }else {
            //游客模式不可用就登陆
            if(v.getId()==R.id.collectContainer || v.getId()==R.id.orderContainer) {
                jumpTo(fragment);
                fragment=null;
            }else{
                T.showShort(getActivity(), msg);
                jumpTo(new LoginFragment());
            }
        }
	}

	@Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // The property name is matched ignoring case. The new value is an ImageModel whose mImgUrl
        // is the uploaded image's URL.
        if ("Up_Load_Image".equalsIgnoreCase(event.getPropertyName())) {
            ImageModel im = (ImageModel) event.getNewValue();
            if (mCurrentImageView == this.mImgAvatar) {
                this.setAvatar(im.mImgUrl);
            }
        }
    }

	@Override
	protected void handleBack() {
		jumpToHome();
	}

	private void takePhoto() {
		// If storage is not mounted, no EXTRA_OUTPUT is set, and request 4 then ends in a toast
		// instead of a crop.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (hasSdcard()) {
			tempFile = new File(Environment.getExternalStorageDirectory(),
					PHOTO_FILE_NAME);
			Uri uri = Uri.fromFile(tempFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		}
		startActivityForResult(intent, 4);
	}

	private boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}

	}

	private void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The popup is closed on every result, whatever the request code.
		if (mTakePhotoWin != null) {
			mTakePhotoWin.dismiss();
			mTakePhotoWin = null;
		}
		switch (requestCode) {
		// Result of crop(): the cropped image was written back over tempFile through its output
		// extra. It is scaled toward 375x150 into a new file and uploaded, and the progress view
		// stays visible until a later response hides it.
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				if (mCurrentImageView != null) {
					mLastSavePhotoPath = createThumb(tempFile.getAbsolutePath(), 375,150);
					App.getInstance()
							.getService("UpLoadImage_Service",
									UpLoadImageService.class)
							.asyncUpLoadImage(mLastSavePhotoPath);
					mProgressContainer.setVisibility(View.VISIBLE);
				}
			}
			break;
		// Gallery pick: the chosen Uri is cropped into a new file whose path startPhotoZoom
		// stores.
		case 2:
			if (data != null && data.getData() != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case 3:
			// saveImage runs before resultCode is checked. It replaces mLastSavePhotoPath only
			// when the crop returned a data Uri, and the upload starts only if the file at that
			// path exists.
			if (data != null) {
				saveImage(data);
				if (resultCode == Activity.RESULT_OK) {
					if (mCurrentImageView != null
							&& !TextUtils.isEmpty(mLastSavePhotoPath)
							&& new File(mLastSavePhotoPath).exists()) {
						App.getInstance()
								.getService("UpLoadImage_Service",
										UpLoadImageService.class)
								.asyncUpLoadImage(mLastSavePhotoPath);
						mProgressContainer.setVisibility(View.VISIBLE);
					}
				}

			}
			break;
		// Camera result: on success the shot in tempFile goes to crop(), whose answer comes back
		// as request 1.
		case 4:
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			if (hasSdcard()) {
				crop(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches the counts in the background with the current user's id and token; onPostExecute
	 * fills the labels on the UI thread.
	 */
	private void asyncGetNum() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				try {
					// An empty result from a failed request makes the parser throw, which is
					// logged, and the finally block still hides the progress view.
					JSONObject json = new JSONObject(result);
					int statusCode = json.optInt("status");
					if (statusCode == 1) {
                        final JSONObject data = json.optJSONObject("data");
                        if(data==null){
                            mOrderNum.setText("");
                            mMsgNum.setText("");
                            mCollectNum.setText("");
                            mRedSpot.setVisibility(View.GONE);
                        }else {
                            mRootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mOrderNum.setText(data.optString("ordernum",""));
                                    mMsgNum.setText(data.optString("msgnum",""));
                                    mCollectNum.setText(data.optString("collectnum",""));
                                    // Only an isread value of "1" hides the red spot; any other
                                    // value, including a missing one (empty string), shows it.
                                    mRedSpot.setVisibility(data.optString("isread").equals("1")?View.GONE:View.VISIBLE);
                                }
                            });
                        }
                    } else if (statusCode == -991) {
                        T.showShort(getActivity(), json.optString("msg"));
                        if (!App.IsOpenLogin) {
                            backStackBottom();
                            jumpTo(new LoginFragment());
                            App.IsOpenLogin = true;
                        }
					}
				} catch (Exception e) {
					Log.e("", e);
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}

			}

			@Override
			protected String doInBackground(Void... params) {
				String url = new String(
						"https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=getNum");
				String result = "";
				try {
					User user = App.getInstance().getUserService()
							.getCurrentUser();
					url = HanNongSite.generateRequestUrl(url, new String[] {
							"userid", user.mUserID, "tokenid", user.mTokenID });
					result = HanNongSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("", e);
				}

				return result;
			}

		}.execute();
	}

	/**
	 * Crop for the camera path: the output goes to the same Uri as the source, and request code 1
	 * brings it back to onActivityResult.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 2.5);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("return-data", true);
		intent.putExtra("output", uri);
		startActivityForResult(intent, 1);
	}

	/**
	 * 调用系统的裁剪功能
	 */
	public void startPhotoZoom(Uri uri) {
		// 创建文件夹
		String imagePath = this.getActivity().getExternalCacheDir()
				.getAbsoluteFile()
				+ File.separator
				+ "DALTALIA/image/";
		File imageFile = new File(imagePath);
		if (!imageFile.exists()) {
			imageFile.mkdirs();
		}
		// 创建文件，文件名为随机UUID
		mLastSavePhotoPath = imagePath + UUID.randomUUID().toString() + ".png";
		Uri output = Uri.fromFile(new File(mLastSavePhotoPath));

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 2.5);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 370);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		intent.putExtra("output", output);
		startActivityForResult(intent, 3);
	}

	/**
	 * 
	 * 保存图片
	 * 
	 */
	public void saveImage(Intent intent) {
		// Without a data Uri nothing is copied, and mLastSavePhotoPath keeps the path set in
		// startPhotoZoom. After an IOException the file may be missing or partial, which is why
		// request 3 checks that it exists.
		if (intent != null && intent.getData() != null) {
			Uri selectedImage = intent.getData();
			InputStream is = null;
			try {
				is = this.getActivity().getContentResolver()
						.openInputStream(selectedImage);

				// 创建文件夹
				String imagePath = this.getActivity().getExternalCacheDir()
						.getAbsoluteFile()
						+ File.separator
						+ "DALTALIA/image/";
				File imageFile = new File(imagePath);
				if (!imageFile.exists()) {
					imageFile.mkdirs();
				}
				// 创建文件，文件名为随机UUID
				mLastSavePhotoPath = imagePath + UUID.randomUUID().toString()
						+ ".png";
				FileOutputStream fos = new FileOutputStream(new File(
						mLastSavePhotoPath));
				Util.copyFile(is, fos, true, true);
			} catch (IOException e) {
				Log.e("", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * 生产缩略图
	 */
	private String createThumb(String oriPath, int dimenW, int dimenH) {
		String thumbFilePath = "";
		// 创建文件夹
		String imagePath = this.getActivity().getExternalCacheDir()
				.getAbsoluteFile()
				+ File.separator
				+ "DALTALIA/image/";
		File imageFile = new File(imagePath);
		if (!imageFile.exists()) {
			imageFile.mkdirs();
		}
		// 创建文件，文件名为随机UUID
		thumbFilePath = imagePath + UUID.randomUUID().toString() + ".png";
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions, so no pixels are loaded to choose the sample
		// size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(oriPath, options);
		// Example: a 3000x1200 image with 375x150 gives sw=8 and sh=8, so it is decoded at 1/8.
		// For a 600x120 image, sw=2 but sh rounds to 1, so it is decoded full size; the decoder
		// may also round inSampleSize down to a power of two.
		int sw = Math.round((float) options.outWidth / (float) dimenW);
		int sh = Math.round((float) options.outHeight / (float) dimenH);
		if (sw > 1 && sh > 1) {
			options.inSampleSize = sw > sh ? sw : sh;
		}
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(oriPath, options);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(new File(
					thumbFilePath)));
			// PNG is lossless, so the quality value 100 has no effect; the bitmap is recycled in
			// finally once it has been written.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bitmap != null) {
					bitmap.recycle();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The path is returned even if writing failed; callers upload it without checking.
		return thumbFilePath;
	}

	/**
	 * Sends the uploaded URL with the user's id and token to the server. On status 1 it shows the
	 * local file in the target view, saves the URL under "avatar" in the "user_info" preferences
	 * and on the current user, then clears the target.
	 */
	public void setAvatar(final String avatarUrl) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int statusCode = json.optInt("status");
					switch (statusCode) {
					case 1:
						App.getInstance()
								.getImageLoaderService()
								.load(mCurrentImageView, mLastSavePhotoPath,
										R.drawable.default_avatar);
						T.showShort(getActivity(), "修改头像成功");

						SharedPreferences sp = App.getInstance().getContext()
								.getSharedPreferences("user_info",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor e = sp.edit();
						e.putString("avatar",
								avatarUrl);
						e.commit();
						User user = App.getInstance().getUserService()
								.getCurrentUser();
						user.mAvatar = avatarUrl;
						App.getInstance().getUserService().setUser(user);
						// Clearing the target means later upload events change nothing until the
						// avatar is tapped again.
						mCurrentImageView = null;
						break;

                    case -991:
                        T.showShort(getActivity(), json.optString("msg"));
                        if (!App.IsOpenLogin) {
                            backStackBottom();
                            jumpTo(new LoginFragment());
                            App.IsOpenLogin = true;
                        }
                        break;
                    }
				} catch (JSONException e) {
					Log.e("", e);
					T.showLong(getActivity(), R.string.server_error);
				} finally {
					mProgressContainer.setVisibility(View.GONE);
				}

			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=alterAvator";
				String result = "";
				try {
					User user = App.getInstance().getUserService()
							.getCurrentUser();
					url = HanNongSite.generateRequestUrl(url, new String[] {
							"url", avatarUrl, "userid", user.mUserID,
							"tokenid", user.mTokenID });
					result = HanNongSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("", e);
				}

				return result;
			}
		}.execute();
	}
}
