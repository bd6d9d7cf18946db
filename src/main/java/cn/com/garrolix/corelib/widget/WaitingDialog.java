/*
 * A ProgressDialog preset as an indeterminate spinner, with an optional title and message.
 */
package cn.com.garrolix.corelib.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框
 */
public class WaitingDialog extends ProgressDialog {

	public WaitingDialog(Context context) {
		super(context);
		// Indeterminate mode shows a spinner instead of a percentage.
		setIndeterminate(true);
	}

	public WaitingDialog(Context context, String title, String message) {
		// Chaining to the first constructor keeps the indeterminate setting.
		this(context);
		setTitle(title);
		setMessage(message);
	}
}
