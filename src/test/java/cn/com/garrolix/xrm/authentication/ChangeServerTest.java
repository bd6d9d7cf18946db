/*
 * Tests the server address screen. Its one URL field edits the server address while the switch is
 * on and the OMS address while it is off. An entered URL is confirmed in a dialog and then probed.
 * It is stored, along with its custom-address flag, only if the address answers, and the screen
 * then finishes.
 */
package cn.com.garrolix.xrm.authentication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeServerTest extends AppTestCase {
	private ChangeServerActivity screen;

	private EditText open() {
		screen = Robolectric.buildActivity(ChangeServerActivity.class).setup().get();
		return screen.findViewById(R.id.edt_server_url);
	}

	private Switch toggle() {
		return screen.findViewById(R.id.language_switch);
	}

	/**
	 * The save control is taken as the fourth child of the field's parent, so reordering that
	 * layout breaks this helper.
	 */
	private void save(String url) {
		EditText field = screen.findViewById(R.id.edt_server_url);
		field.setText(url);
		((ViewGroup) field.getParent()).getChildAt(3).performClick();
	}

	private void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void anAnsweringUrlIsStoredAsServerOrOmsAddress() throws Exception {
		String server1 = server.baseUrl() + "crm/";
		AppUtils.setBaseServerUrl(app, server1);
		EditText url = open();
		assertFalse(toggle().isChecked());
		assertEquals(server.baseUrl(), url.getText().toString());
		toggle().setChecked(true);
		assertEquals(server1, url.getText().toString());

		// The base URL without its trailing slash; the confirm message and the stored value show
		// the slash added back.
		String typed = server.baseUrl().substring(0, server.baseUrl().length() - 1);
		save(typed);
		confirm("是否修改服务器地址为：" + server.baseUrl());
		waitFor(() -> screen.isFinishing());
		assertEquals(server.baseUrl(), AppUtils.getBaseServerUrl(app));
		assertTrue(AppUtils.getConfigDiyServerState(app));
		assertFalse(AppUtils.getDiyOmsServerState(app));

		// With the OMS address cleared and the custom-server flag set, the screen reopens with the
		// switch on and shows the server address.
		AppUtils.setOMSServerUrl(app, "");
		url = open();
		assertTrue(toggle().isChecked());
		assertEquals(server.baseUrl(), url.getText().toString());
		toggle().setChecked(false);
		save(typed);
		confirm("是否修改OMS地址为：" + server.baseUrl());
		waitFor(() -> screen.isFinishing());
		assertEquals(server.baseUrl(), AppUtils.getOMSServerUrl(app));
		assertFalse(AppUtils.getConfigDiyServerState(app));
		assertTrue(AppUtils.getDiyOmsServerState(app));
	}

	@Test
	public void anEmptyOrSilentUrlToastsAndKeepsTheOldAddress() throws Exception {
		open();
		// An empty field is stopped with a toast before any confirm dialog is shown.
		save("");
		assertEquals("服务器地址不能为空!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A path the server does not answer: the dialog still appears, but the failure toast
		// follows, the stored OMS address stays the same and the screen stays open.
		save(server.baseUrl() + "nothere");
		confirm("是否修改OMS地址为：" + server.baseUrl() + "nothere/");
		waitFor(() -> ShadowToast.showedToast("尝试连接失败，请检查URL是否正确输入!"));
		assertEquals(server.baseUrl(), AppUtils.getOMSServerUrl(app));
		assertTrue(AppUtils.getDiyOmsServerState(app));
		assertFalse(screen.isFinishing());
	}
}
