/*
 * Builds and shows a dialog explaining that a permission is still needed, with buttons to open
 * this app's system settings page or to back out. A Builder collects the host (an Activity or a
 * support Fragment), the texts, the negative listener and the request code. show reads the host's
 * context each time it runs. The settings page is started for a result, so the host receives the
 * request code in onActivityResult when the user returns.
 */
package cn.com.garrolix.corelib.permision;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * 权限被永久拒绝后显示的对话框，确定按钮打开本应用的系统设置页（startActivityForResult，使用requestCode）
 */
public class AppSettingsDialog {
    /**
     * Default request code used for the settings page unless setRequestCode overrides it.
     */
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity mActivity;
    private final Fragment mFragment;
    private final String mRationale;
    private final String mTitle;
    private final String mPositiveButton;
    private final String mNegativeButton;
    private final DialogInterface.OnClickListener mNegativeListener;
    private final int mRequestCode;

    private AppSettingsDialog(Builder builder) {
        mActivity = builder.mActivity;
        mFragment = builder.mFragment;
        mRationale = builder.mRationale;
        mTitle = builder.mTitle;
        mPositiveButton = builder.mPositiveButton;
        mNegativeButton = builder.mNegativeButton;
        mNegativeListener = builder.mNegativeListener;
        mRequestCode = builder.mRequestCode;
    }

    /**
     * 显示对话框
     */
    public void show() {
        // A fragment that is not attached returns null from getActivity, in which case nothing is
        // shown.
        Context context = mFragment != null ? mFragment.getActivity() : mActivity;
        if (context == null) return;

        // The dialog cannot be cancelled, so the user has to choose one of the two buttons; a null
        // title leaves the dialog without one.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(mTitle)
                .setMessage(mRationale)
                .setPositiveButton(mPositiveButton != null ? mPositiveButton : context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the host's context again at click time, because the
                                // fragment may have detached while the dialog was open.
                                openAppSettings();
                            }
                        })
                .setNegativeButton(mNegativeButton != null ? mNegativeButton : context.getString(android.R.string.cancel),
                        mNegativeListener)
                .show();
    }

    private void openAppSettings() {
        Context context = mFragment != null ? mFragment.getActivity() : mActivity;
        if (context == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting from the fragment routes the result to the fragment's own onActivityResult
        // instead of its activity's.
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, mRequestCode);
        } else {
            mActivity.startActivityForResult(intent, mRequestCode);
        }
    }

    public static class Builder {
        private Activity mActivity;
        private Fragment mFragment;
        private String mRationale;
        private String mTitle;
        private String mPositiveButton;
        private String mNegativeButton;
        private DialogInterface.OnClickListener mNegativeListener;
        /**
         * Used whenever setRequestCode is not called.
         */
        private int mRequestCode = DEFAULT_SETTINGS_REQ_CODE;

        /**
         * Each constructor sets only one host and leaves the other null; show and openAppSettings
         * check the fragment first.
         */
        public Builder(Activity activity, String rationale) {
            mActivity = activity;
            mRationale = rationale;
        }

        public Builder(Fragment fragment, String rationale) {
            mFragment = fragment;
            mRationale = rationale;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeButton = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
