/*
 * Checks that the callback activity resolves through the package manager as exported, so other
 * apps can start it, and that it is already finishing once it has been created, started and
 * resumed with that intent.
 */
package cn.com.garrolix.xrm.social;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.com.garrolix.AppTestCase;

import static org.junit.Assert.assertTrue;

public class WXEntryActivityTest extends AppTestCase {

	@Test
	public void theWeChatCallbackIsDeclaredForOtherAppsAndOpens() throws Exception {
		Intent callback = new Intent().setComponent(new ComponentName(app, WXEntryActivity.class));
		assertTrue(app.getPackageManager().resolveActivity(callback, 0).activityInfo.exported);
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get().isFinishing());
	}
}
