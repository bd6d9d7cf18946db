/*
 * Stand-in for Umeng share's ShareAction (a share service), written for this project from the
 * app's calls (the web views' ShareData and screenshot share). share() and open() hand on to
 * Android's own share sheet: ACTION_SEND through a chooser, with the link text or the image.
 * The listener gets onStart, then onResult once the sheet is started, or onError when it cannot
 * be. An image is written to share/ in the app's external cache folder and passed through the
 * app's FileProvider (authority <package>.fileprovider, whose paths cover external storage).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareAction {
    private final Activity mActivity;
    private SHARE_MEDIA mPlatform;
    private String mText;
    private UMWeb mWeb;
    private UMImage mImage;
    private SHARE_MEDIA[] mDisplayList;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mImage = image;
        return this;
    }

    /** Recorded only: Android's share sheet lists the apps that can take the share. */
    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        mDisplayList = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    /** Shares to the platform set with setPlatform. */
    public void share() {
        send(mPlatform);
    }

    /** Shares through the share sheet; the listener is told SHARE_MEDIA.MORE. */
    public void open() {
        send(SHARE_MEDIA.MORE);
    }

    private void send(SHARE_MEDIA platform) {
        if (mListener != null) {
            mListener.onStart(platform);
        }
        try {
            mActivity.startActivity(Intent.createChooser(buildIntent(), null));
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onError(platform, e);
            }
            return;
        }
        if (mListener != null) {
            mListener.onResult(platform);
        }
    }

    private Intent buildIntent() throws IOException {
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder text = new StringBuilder();
        append(text, mText);
        if (mWeb != null) {
            if (mWeb.getTitle() != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, mWeb.getTitle());
            }
            append(text, mWeb.getDescription());
            append(text, mWeb.getUrl());
        }
        if (text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        }
        if (mImage != null && mImage.getBitmap() != null) {
            Bitmap.CompressFormat format = mImage.compressFormat == null ? Bitmap.CompressFormat.JPEG : mImage.compressFormat;
            String type = format == Bitmap.CompressFormat.PNG ? "png" : format == Bitmap.CompressFormat.JPEG ? "jpeg" : "webp";
            File cache = mActivity.getExternalCacheDir();
            if (cache == null) {
                throw new IOException("no external storage");
            }
            File dir = new File(cache, "share");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, "share_" + System.currentTimeMillis() + "." + type);
            OutputStream out = new FileOutputStream(file);
            try {
                mImage.getBitmap().compress(format, 100, out);
            } finally {
                out.close();
            }
            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/" + type);
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }

    private static void append(StringBuilder text, String part) {
        if (part != null && !part.isEmpty()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(part);
        }
    }
}
