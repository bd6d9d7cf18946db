/*
 * Base for the library's activities: each one registers with CorelibApplication in onCreate and
 * unregisters in onDestroy, so the application can finish them all at once. Subclasses supply a
 * layout id and a view lookup, which setContentView() applies in that order. It builds one
 * RestClient per activity on first request and refreshes its token on each request. It also toasts
 * request failures, hides the keyboard on touches outside views, and exits on a second back press.
 */
package cn.com.garrolix.corelib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.com.garrolix.corelib.diagnosis.CrashHandler;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

public abstract class BaseActivity extends AppCompatActivity {

	protected CorelibApplication mApplication;
	private RestClient mRestClient;
	private final static int BACK_PRESSED_INTERVAL = 2000;// 两次按下返回键间隔
	/**
	 * Time of the last back press that showed the hint; starting at 0 makes the first press always
	 * fall outside the 2000 ms window.
	 */
	private long currentBackPressedTime = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mApplication = (CorelibApplication) getApplication();
		mApplication.addActivity(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		/**
		 * 点击空白位置 隐藏软键盘
		 */
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			// Activity.onTouchEvent only receives touches that no view consumed, so a press on
			// empty space hides the keyboard of whichever view holds focus.
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 设置contentView布局文件
	 */
	public void setContentView() {
		// return layout file
		super.setContentView(getLayoutResId());
		// Runs after the layout is inflated, so subclasses can find views in it.
		initViews();
	}

	/**
	 * 获取布局文件
	 */
	protected abstract int getLayoutResId();

	/**
	 * 查找view
	 */
	protected abstract void initViews();

	/**
	 * 查找RestClient 通过api进行请求
	 */
	public RestClient getRestClient() {

		if (mRestClient == null) {
			mRestClient = new RestClient(this);

		}

		// The token is reread on every call, so a token stored after login reaches the cached
		// client; an empty token leaves any earlier token in place.
		if (!StringUtils.isNullOrEmpty(AppUtils.getUserToken(this))) {
			mRestClient.setToken(AppUtils.getUserToken(this));
		}
		return mRestClient;
	}

	/**
     * 返回按钮处理,按两下才关闭
     */
    protected void onBackDoublePressed() {
        // Example: presses at 0 s and 1.5 s differ by 1500 ms, which is not over 2000, so the
        // second exits; presses 3 s apart show the hint twice.
        if ((System.currentTimeMillis() - currentBackPressedTime) > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this, "再按一次返回键退出程序");
        } else {
            mApplication.exit();
            System.exit(0);
        }
    }
    /**
     * 退出登录
     */
    protected void logout(){
        // Clearing the field makes a later getRestClient() build a new client; finishAllActivity
        // then ends the process with System.exit.
        mRestClient=null;
        CorelibApplication corelibApplication= (CorelibApplication) getApplication();
        corelibApplication.finishAllActivity();
    }

	/**
	 * activity title后退按钮
	 */
	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApplication.removeActivity(this);

	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	/**
     * 默认的exception处理方案
     *
     * @param throwable 异常信息
     */
    public void processException(Throwable throwable) {
        String errorMsg = throwable.getMessage();
        // A null message becomes empty so the equals and contains checks below cannot throw.
        if (StringUtils.isNullOrEmpty(errorMsg)) errorMsg = "";
        if (throwable instanceof TimeoutException || throwable instanceof SocketTimeoutException) {
            ToastUtils.shortToast(BaseActivity.this, "网络连接超时，请稍后再试！");
        } else {
            // A message containing any of these substrings gets the fixed timeout toast and is not
            // reported; for example "Socket closed" matches "Socket".
            if (errorMsg.equals("No Response from Server") || errorMsg.contains("client failed to send a complete request")
                    || errorMsg.contains("syntax error") || errorMsg.contains("but error")
                    || errorMsg.contains("badly formed") || errorMsg.contains("unsupportedEncodingException")
                    || errorMsg.contains("time out") || errorMsg.contains("Socket")) {
                ToastUtils.shortToast(BaseActivity.this, "网络连接超时，请稍后再试！");
            } else {
                ToastUtils.shortToast(BaseActivity.this, errorMsg);
                CrashHandler.reportException(throwable);
            }
        }

    }

    private String getErrorInfo(Throwable ex) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }
}
