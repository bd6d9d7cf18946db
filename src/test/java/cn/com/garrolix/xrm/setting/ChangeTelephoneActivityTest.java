/*
 * Tests the change-telephone screen. It opens with the number passed in the intent, rejects a
 * malformed number with a toast, and saves a valid one to the server. After saving it returns
 * RESULT_OK with the new number and a data-changed flag.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeTelephoneActivityTest extends AppTestCase {

	@Test
	public void malformedNumberToastsAndValidOneIsSavedAndReturned() throws Exception {
		signIn("demo", "zhangsan");
		Intent start = new Intent(app, ChangeTelephoneActivity.class).putExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE, "13800138001");
		ChangeTelephoneActivity activity = Robolectric.buildActivity(ChangeTelephoneActivity.class, start).setup().get();
		EditText phone = activity.findViewById(R.id.edt_telephone);
		assertEquals("13800138001", phone.getText().toString());

		// Ten digits, one short of the starting mobile number, are rejected with the format toast
		// and the screen stays open.
		phone.setText("1380013800");
		activity.findViewById(R.id.layout_change_telephone).performClick();
		assertEquals("输入的电话格式不正确", ShadowToast.getTextOfLatestToast());

		// A landline with an area code and a hyphen is accepted. Saving shows a dialog that is
		// dismissed by the time the screen finishes, and exactly one change reaches the server.
		phone.setText("010-62345699");
		activity.findViewById(R.id.layout_change_telephone).performClick();
		waitFor(activity::isFinishing);
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		assertEquals(1, server.phoneChanges().size());
		assertEquals("010-62345699", server.user("demo", "zhangsan").getString("phone"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra(ChangeTelephoneActivity.EXTRA_DATA_CHANGED, false));
		assertEquals("010-62345699", result.getStringExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE));
	}
}
