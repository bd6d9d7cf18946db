/*
 * Tests the suggestion screen. Empty text shows a toast and keeps the screen open. Suggestions
 * from two different signed-in users are each saved with their own tenant, display name and user
 * code.
 */
package cn.com.garrolix.xrm.setting;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SuggestionActivityTest extends AppTestCase {

	private SuggestionActivity submit(String text) {
		SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		EditText content = activity.findViewById(R.id.edt_content);
		content.setText(text);
		((ViewGroup) content.getParent()).getChildAt(2).performClick();
		return activity;
	}

	@Test
	public void emptyTextToastsAndASuggestionIsSavedWithTheProfile() throws Exception {
		signIn("demo", "zhangsan");
		SuggestionActivity empty = submit("");
		assertEquals("反馈意见不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());

		// Each row holds the tenant, the user code, the display name and the suggestion text.
		// Every row signs in again and submits on a new screen.
		String[][] users = {{"demo", "zhangsan", "张三", "列表加载慢"}, {"north", "wangwu", "王五", "希望支持夜间模式"}};
		for (String[] u : users) {
			signIn(u[0], u[1]);
			SuggestionActivity activity = submit(u[3]);
			waitFor(activity::isFinishing);
			assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		}
		assertEquals(2, server.suggestions().size());
		// The server records suggestions in the order they were sent. createBy holds the display
		// name and userName holds the user code.
		for (int i = 0; i < users.length; i++) {
			BackendServer.Received saved = server.suggestions().get(i);
			assertEquals(users[i][0], saved.tenant);
			assertEquals(users[i][3], saved.body.getString("content"));
			assertEquals(users[i][2], saved.body.getString("createBy"));
			assertEquals(users[i][1], saved.body.getString("userName"));
		}
	}
}
