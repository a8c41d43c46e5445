/*
 * Runs the photo and submission side of the form. openTakePhotoWin acts on mCurrentImageView, and
 * the window's buttons come back through onClick. They lead to deleteImage, the camera or the
 * album, and a picked photo returns in onActivityResult. There createThumb shrinks it and the
 * image view's tag keeps its local path. After the subclass's submit calls showEnterTips,
 * upLoadImages queues the tagged photos. upLoadNext then sends one at a time, each reply to
 * propertyChange sends the next, and the last step calls submitData; a failure event stops the
 * chain in closeLoading.
 */
package com.daltalia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.log.Log;
import com.daltalia.model.ImageModel;
import com.daltalia.model.PerfectDataModel;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.UpLoadImageService;
import com.daltalia.util.T;
import com.daltalia.util.Util;
import com.daltalia.view.custom.SlidePopWin;

import org.json.JSONObject;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The merchant data form: the subclass looks up the fields and checks them in submit(), this base
 * takes the three photos, asks for confirmation, uploads the photos one after another and then
 * hands their ImageModels (mTag "fg", "bg", "lincense") to submitData; handelResult reads the
 * reply. The draft stays in the DataCache ("PerfectDataModel") while the app runs; the typed fields are
 * written to it when the view goes.
 */
public abstract class BasePerfectFragment extends BaseFragment {
    /**
     * These codes tell the two kinds of result apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;

    protected ScrollView mScrollView;
    /**
     * onDestroyView reads mName, mContacts, mIDNum, mPhone and mPerfectDataModel, so a subclass
     * must set them before its view goes.
     */
    protected EditText mName, mContacts, mIDNum, mPhone, mPayType;
    protected TextView mAddress;
    protected ImageView mImgNumFg, mImgNumBg, mImgLicense, mCurrentImageView;
    protected PerfectDataModel mPerfectDataModel;
    protected View mProgressContainer;

    private SlidePopWin mTakePhotoWin;
    /** The top button of the photo window deletes (the image holds a photo) or takes a photo. */
    private boolean mTopDeletes;
    /**
     * The camera writes here. The name is fixed, so each capture overwrites the last one.
     */
    private File mCameraFile;

    /** Photos left to upload: tag, path, tag, path... */
    private List<String> mToUpload;
    /**
     * The ImageModels in upload order fg, bg, lincense; photos not taken are left out.
     */
    private List<ImageModel> mUploaded;
    /** Tag of the photo being uploaded, null when none is. */
    private String mUploadTag;

    @Override
    protected void init() {
        super.init();
        mProgressContainer = findViewById(R.id.progressContainer);
        initPopWin();
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        App.getInstance().getService("UpLoadImage_Service", UpLoadImageService.class)
                .addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // When mPerfectDataModel is the cached object from getDataModel, this keeps the typed text
        // for the next time the form is built.
        mPerfectDataModel.mName = mName.getText().toString();
        mPerfectDataModel.mContacts = mContacts.getText().toString();
        mPerfectDataModel.mIDNum = mIDNum.getText().toString();
        mPerfectDataModel.mPhone = mPhone.getText().toString();
        App.getInstance().getService("UpLoadImage_Service", UpLoadImageService.class)
                .removePropertyChangeListener(this);
        // The photo window is closed along with the form.
        if (mTakePhotoWin != null) {
            mTakePhotoWin.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * The first call creates the draft, fills in the current user's phone and caches it. Later
     * calls return that same object, so edits to it last as long as the app runs.
     */
    protected PerfectDataModel getDataModel() {
        DataCacheService cache = App.getInstance().getDataCacheService();
        PerfectDataModel model = (PerfectDataModel) cache.get("PerfectDataModel");
        if (model == null) {
            model = new PerfectDataModel();
            User user = App.getInstance().getUserService().getCurrentUser();
            if (user != null) {
                model.mPhone = user.mPhone;
            }
            cache.put("PerfectDataModel", model);
        }
        return model;
    }

    /**
     * Builds the popup windows; called from init.
     */
    protected void initPopWin() {
        // `this` is passed as the click listener, and the window's buttons are handled in onClick.
        mTakePhotoWin = new SlidePopWin(getActivity(), this);
    }

    /**
     * Opens the photo window for mCurrentImageView.
     */
    protected void openTakePhotoWin() {
        // Nothing happens without a target image, or when the window is already open, so a double
        // tap does not open it twice.
        if (mCurrentImageView == null || mTakePhotoWin.isShowing()) {
            return;
        }
        // A non-empty tag means the image holds a photo. The choice is kept because the click
        // arrives later in onClick.
        mTopDeletes = !TextUtils.isEmpty((String) mCurrentImageView.getTag());
        mTakePhotoWin.showAtLocation((View) getActivity().findViewById(R.id.container),
                Gravity.BOTTOM, 0, 0);
        mTakePhotoWin.setTop(View.VISIBLE, mTopDeletes ? "删除照片" : "拍照");
        mTakePhotoWin.setBottom(View.VISIBLE, "从相册选择");
    }

    /**
     * Removes the photo of mCurrentImageView; the subclass then shows its placeholder and clears
     * the model.
     */
    protected void deleteImage() {
        if (mCurrentImageView != null) {
            String path = (String) mCurrentImageView.getTag();
            // An empty tag deletes nothing. The tag itself is not changed here.
            if (!TextUtils.isEmpty(path)) {
                new File(path).delete();
            }
        }
    }

    /**
     * Keeps the photo's local path ("" when deleted) for the image view.
     */
    protected void saveImageToModel(ImageView view, String path) {
        // The tag is the only record of the path. openTakePhotoWin and upLoadImages read it back.
        view.setTag(path);
    }

    /**
     * Checks the form; called by R.id.btnSubmit.
     */
    protected void submit() {
    }

    /**
     * Sends the form with the uploaded photos.
     */
    protected abstract void submitData(List<ImageModel> images);

    @Override
    public void onClick(View v) {
        // The base class handles R.id.back first.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.btnSubmit:
            submit();
            break;
        case R.id.btnTop:
            mTakePhotoWin.dismiss();
            // mTopDeletes was fixed when the window opened, which matches the label shown on the
            // button.
            if (mTopDeletes) {
                deleteImage();
            } else {
                takePhoto();
            }
            break;
        case R.id.btnBottom:
            mTakePhotoWin.dismiss();
            pickPhoto();
            break;
        default:
            break;
        }
    }

    private void takePhoto() {
        mCameraFile = new File(getImageDir(), "camera_photo.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the image to the file, so onActivityResult reads
        // mCameraFile rather than the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or no target image, leaves the form unchanged.
        if (resultCode != Activity.RESULT_OK || mCurrentImageView == null) {
            return;
        }
        try {
            String path = null;
            // The existence check covers a camera that returned OK without writing the file.
            if (requestCode == REQUEST_CAMERA && mCameraFile != null && mCameraFile.exists()) {
                path = createThumb(mCameraFile.getAbsolutePath());
            } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
                // The content stream is first copied to a file, because createThumb decodes from a
                // path. Each album pick overwrites this file.
                File copy = new File(getImageDir(), "album_photo");
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                Util.copyFile(in, new FileOutputStream(copy), true, true);
                path = createThumb(copy.getAbsolutePath());
            }
            // A null path means the file was no image, so the view and its tag stay as they were.
            if (path != null) {
                mCurrentImageView.setImageDrawable(new BitmapDrawable(getResources(), path));
                saveImageToModel(mCurrentImageView, path);
            }
        } catch (Exception e) {
            // Any failure here also leaves the view and tag unchanged.
            Log.e("Perfect", e);
            T.showShort(getActivity(), "读取照片失败");
        }
    }

    private File getImageDir() {
        File dir = new File(getActivity().getExternalCacheDir(), "DALTALIA/image");
        // The directory is created if needed on each call.
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the photo scaled down to at most 1024 pixels a side as a new JPEG file; returns its
     * path, or null when the file is no image.
     */
    private String createThumb(String oriPath) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size. If the file is no image, the sizes are -1, so the
        // loop below ends at 1 and the real decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(oriPath, options);
        options.inSampleSize = 1;
        // The factor doubles until both sides fit. Example: for 4000x3000, 1 and 2 are too small
        // (4000 and 2000 exceed 1024), so 4 gives 1000x750.
        while (options.outWidth / options.inSampleSize > 1024
                || options.outHeight / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(oriPath, options);
        if (bitmap == null) {
            return null;
        }
        // A random name gives each photo its own file; older thumbnails stay unless deleteImage
        // removes them.
        File thumb = new File(getImageDir(), UUID.randomUUID().toString() + ".jpg");
        OutputStream out = new FileOutputStream(thumb);
        // The stream is closed and the bitmap freed even when compress throws.
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return thumb.getAbsolutePath();
    }

    /**
     * Scrolls the form so that v is at the top and focuses it.
     */
    protected void scrollToView(View v) {
        int top = 0;
        View view = v;
        // Adds the top offset of v and each parent up to the scroll view, which gives v's position
        // in the scrolled content. Example: v at 40 inside a block at 300 gives 340.
        while (view != null && view != mScrollView) {
            top += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        mScrollView.smoothScrollTo(0, top);
        v.requestFocus();
    }

    /**
     * Asks for confirmation, then uploads the photos and submits.
     */
    protected void showEnterTips() {
        // Only the positive button starts the upload; the negative one just dismisses the dialog.
        new AlertDialog.Builder(getActivity()).setTitle("提示")
                .setMessage("请确认资料填写无误，提交后将进入审核")
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upLoadImages();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void upLoadImages() {
        mToUpload = new ArrayList<String>();
        mUploaded = new ArrayList<ImageModel>();
        String[] tags = { "fg", "bg", "lincense" };
        ImageView[] views = { mImgNumFg, mImgNumBg, mImgLicense };
        for (int i = 0; i < tags.length; i++) {
            String path = (String) views[i].getTag();
            // Only paths that are non-empty and still exist on disk are queued, each as a tag
            // followed by its path.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                mToUpload.add(tags[i]);
                mToUpload.add(path);
            }
        }
        // The progress shows before the first upload. With nothing queued, upLoadNext submits at
        // once with an empty list.
        mProgressContainer.setVisibility(View.VISIBLE);
        upLoadNext();
    }

    private void upLoadNext() {
        // Clearing mUploadTag makes later upload events be ignored, and stops closeLoading from
        // reporting an upload failure.
        if (mToUpload.isEmpty()) {
            mUploadTag = null;
            submitData(mUploaded);
        } else {
            // The tag is removed before the path, matching the tag, path order of the queue. It is
            // set before the request so the reply can be labelled.
            mUploadTag = mToUpload.remove(0);
            App.getInstance().getService("UpLoadImage_Service", UpLoadImageService.class)
                    .asyncUpLoadImage(mToUpload.remove(0));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // Events count only while an upload is in progress, and the name is compared ignoring
        // case.
        if (mUploadTag != null && "Up_Load_Image".equalsIgnoreCase(event.getPropertyName())) {
            ImageModel model = (ImageModel) event.getNewValue();
            model.mTag = mUploadTag;
            mUploaded.add(model);
            upLoadNext();
        }
    }

    @Override
    protected void closeLoading() {
        // A failure during an upload stops the chain. Clearing the tag makes a late reply be
        // ignored.
        if (mUploadTag != null) {
            mUploadTag = null;
            T.showShort(getActivity(), "图片上传失败");
        }
        // Guards calls made before init() has found the view.
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the reply of the submission: 1 back to the home page (the data is now under review),
     * -991 to the login screen, otherwise the server's message.
     */
    protected void handelResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A missing or non-numeric status throws, and ends in the server error message below.
            switch (json.getInt("status")) {
            case 1:
                T.showLong(getActivity(), json.optString("msg"));
                // Status 1 leaves this form first, then switches the home pager to its first page.
                handleBack();
                jumpToHome();
                break;
            case -991:
                handleTokenTimeOut(json.optString("msg"));
                break;
            default:
                T.showLong(getActivity(), json.optString("msg"));
                break;
            }
        } catch (Exception e) {
            Log.e("Perfect", e);
            T.showLong(getActivity(), R.string.server_error);
        } finally {
            // The progress is hidden whichever way the reply was handled.
            mProgressContainer.setVisibility(View.GONE);
        }
    }
}
