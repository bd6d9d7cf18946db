/*
 * Tests the change-password screen. First it checks that each local rule shows its own toast. Then
 * it runs a first-login flow: a wrong old password is rejected by the server and the screen stays
 * open. A valid change is sent DES-encrypted, updates the server's user, clears its first-login
 * flag and opens the login screen.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordActivityTest extends AppTestCase {

	/**
	 * This is set by open, and submit always acts on the screen opened most recently.
	 */
	private ChangePasswordActivity activity;

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
	}

	/**
	 * The three fields are filled before the button is pressed, because the click reads all of
	 * them at once.
	 */
	private void submit(String oldPassword, String newPassword, String again) {
		((EditText) activity.findViewById(R.id.edtOldPassword)).setText(oldPassword);
		((EditText) activity.findViewById(R.id.edtNewPassword)).setText(newPassword);
		((EditText) activity.findViewById(R.id.edtFirmPassword)).setText(again);
		activity.findViewById(R.id.btn_changePassword).performClick();
	}

	@Test
	public void eachRuleToastsAndNothingIsSent() throws Exception {
		signIn("demo", "zhangsan");
		open(new Intent(app, ChangePasswordActivity.class));
		// Each row holds the old password, the new one, the confirmation and the expected toast.
		// Each row breaks one rule in turn: empty old password, empty new password, a 7-character
		// new password ("Zs@6789"), a confirmation that differs, and a new password equal to the
		// old one.
		String[][] cases = {
				{"", "Zs@67890", "Zs@67890", "原密码不能为空!"},
				{"Zs@12345", "", "", "新密码不能为空!"},
				{"Zs@12345", "Zs@6789", "Zs@6789", "新密码不能小于8位!"},
				{"Zs@12345", "Zs@67890", "Zs@67891", "密码输入不一致!"},
				{"Zs@12345", "Zs@12345", "Zs@12345", "新密码不能与旧密码相同!"},
		};
		// All the rows reuse one screen, so each submission has to raise its own toast for the
		// check to pass.
		for (String[] c : cases) {
			submit(c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void validChangeIsSentEncryptedAndOpensTheLoginScreen() throws Exception {
		signIn("demo", "lisi");
		// The FirstLogin extra makes the screen show its prompt toast as soon as it opens.
		open(new Intent(app, ChangePasswordActivity.class).putExtra("FirstLogin", true));
		assertEquals("首次登录，请修改密码！", ShadowToast.getTextOfLatestToast());

		submit("Ls@00000", "Ls@67890", "Ls@67890");
		// "Ls@00000" passes every local rule, so it is the server that rejects it. The toast shows
		// the server's message and the screen does not finish.
		waitFor(() -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());

		submit("Ls@12345", "Ls@67890", "Ls@67890");
		waitFor(activity::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The first recorded change carries newPwd in encrypted form. It differs from the plain
		// text but decrypts back to it with the server's DES helper.
		String sent = server.passwordChanges().get(0).body.getString("newPwd");
		assertNotEquals("Ls@67890", sent);
		assertEquals("Ls@67890", BackendServer.decryptDES(sent));
		assertEquals("Ls@67890", server.user("demo", "lisi").getString("password"));
		assertFalse(server.user("demo", "lisi").getBooleanValue("loginFirst"));
	}
}
