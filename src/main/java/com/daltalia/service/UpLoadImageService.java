/*
 * Uploads one file by POST through HanNongSite on a new thread. It reads status, msg and data from
 * the JSON reply and posts the outcome back, which fires one of three events. A result is built
 * only when status is 1 and data is an object. Status -991 fires PRO_TOKEN_TIMEOUT, and every
 * other case, including an exception, fires PRO_FAIL with the msg.
 */
package com.daltalia.service;

import com.daltalia.log.Log;
import com.daltalia.model.ImageModel;

import org.json.JSONObject;

import java.io.File;

/**
 * Uploads a local image; fires "Up_Load_Image" with an ImageModel holding the image's url and id.
 */
public class UpLoadImageService extends BaseService {

    public void asyncUpLoadImage(final String path) {
        final File file = new File(path);
        // Only the file's name is sent as filename, encoded. Here userParams come first in the
        // joined parameters.
        final String url = HanNongSite.generateRequestUrl(
                "https://203.0.113.10:8080/hannong/common/UpLoadImage.hoyip?behavior=upload",
                join(userParams(), new String[] { "filename", encode(file.getName()) }));
        // Each upload gets its own thread instead of sharing a pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These defaults survive an exception, which leads to PRO_FAIL with an empty msg.
                int status = 0;
                String msg = "";
                ImageModel model = null;
                try {
                    JSONObject json = new JSONObject(HanNongSite.getInstance().httpPost(url, file));
                    status = json.optInt("status");
                    msg = json.optString("msg");
                    JSONObject data = json.optJSONObject("data");
                    // Status 1 without a data object leaves model null, so the upload is reported
                    // as PRO_FAIL.
                    if (status == 1 && data != null) {
                        model = new ImageModel();
                        model.mImgUrl = data.optString("url");
                        model.mImgId = data.optString("id");
                    }
                } catch (Exception e) {
                    Log.e("UpLoadImageService", e);
                }
                // The values are copied into final locals so that the posted Runnable can read
                // them.
                final int s = status;
                final String m = msg;
                final ImageModel result = model;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            fire("Up_Load_Image", result);
                        } else if (s == -991) {
                            fire(PRO_TOKEN_TIMEOUT, m);
                        } else {
                            fire(PRO_FAIL, m);
                        }
                    }
                });
            }
        }).start();
    }
}
