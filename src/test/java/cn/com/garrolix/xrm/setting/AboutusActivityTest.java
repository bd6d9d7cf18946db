package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutusActivityTest extends AppTestCase {

	@Test
	public void showsVersionsAndCopyrightAndOpensWebsiteCallAndPrivacyPage() throws Exception {
		// The HTML version is stored before the screen is built, because the version text is read
		// when the screen is created.
		AppUtils.setHtmlVersionCode(app, "1.0.0.00001");
		AboutusActivity activity = Robolectric.buildActivity(AboutusActivity.class).setup().get();
		assertEquals("4.13.6.20110601(1.0.0.00001)", ((TextView) activity.findViewById(R.id.txt_version_code)).getText().toString());
		String copyright = ((TextView) activity.findViewById(R.id.copyright_text)).getText().toString();
		assertTrue(copyright, copyright.startsWith("Copyright © " + Calendar.getInstance().get(Calendar.YEAR) + " "));

		// The application shadow queues every started intent, and each getNextStartedActivity call
		// takes the oldest one. That is why each click is followed by exactly one read.
		activity.findViewById(R.id.txt_website).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("http://www.vendor-site.example/", next.getDataString());

		activity.findViewById(R.id.txt_telephone).performClick();
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, next.getAction());
		assertEquals("tel:400-000-0000", next.getDataString());

		activity.findViewById(R.id.privacy_policies).performClick();
		next = shadowOf(app).getNextStartedActivity();
		// The privacy intent is used to build the real activity, so the URL its WebView loaded can
		// be checked.
		PrivacyPoliciesActivity privacy = Robolectric.buildActivity(PrivacyPoliciesActivity.class, next).setup().get();
		WebView page = privacy.findViewById(R.id.privacy_policies_web);
		assertEquals("http://www.vendor-site.example/privacyPolicies.html", shadowOf(page).getLastLoadedUrl());
	}
}
