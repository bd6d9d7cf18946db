/*
 * Pairs the login screen with its presenter. View lists the UI operations a presenter may call,
 * such as filling fields, toggling the login button, showing dialogs and navigating. Presenter
 * lists the actions the screen forwards. LoginActivity implements View and receives its Presenter
 * through setPresenter.
 */
package cn.com.garrolix.xrm.authentication;

import android.graphics.Bitmap;

interface LoginContact {
    interface View {
        void setTenantCode(String code);

        void setUserName(String userCode);

        void setAvatar(Bitmap avatar);

        /**
         * The clickable flag covers the login button and the secondary actions together, not just
         * the label.
         */
        void setLoginText(String text, boolean clickable);

        void hideKeyboard();

        void showToast(String msg);

        void showError(Throwable throwable);

        void doLogout();

        void setPresenter(LoginContact.Presenter presenter);

        void gotoWebViewActivity(String url);

        void gotoMainActivity();

        void showWaitDialog(String msg);

        void hideWaitDialog();

        void gotoChangePasswordActivity();

        Bitmap getAvatar();

        /**
         * Reports whether the remember-password option is ticked.
         */
        boolean rememberPaw();

        boolean checkUpdate();
    }
    interface Presenter {
        void checkLogin(String userCode, String password, String tenantCode);

        void setDefaultUser();

        void getTenantCode();

        void checkTenantCode(String code);

        void doLogin(String userCode, String pwdCode);

        void switchToNewServer();

        String getDeviceID();

    }
}
