/*
 * The app's host here (it takes the place of a device): starts the backend stand-in, then, under
 * Robolectric, lets it create XrmApplication, points the app's OMS setting at the stand-in and
 * launches the launcher activity RootViewActivity; it lets the main looper run, starts each activity
 * that the app asks for, and prints the screen the app reached with the texts it shows.
 * Start it with the README's command (mvn -q test -Dtest=AppHost).
 */
package backend;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.app.RootViewActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// The permissions are granted at install, as an install with "adb install -g" does.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
			AppUtils.setOMSServerUrl(app, server.baseUrl());
			AppUtils.setDiyOmsServerState(app, true);

			Activity screen = Robolectric.buildActivity(RootViewActivity.class).setup().get();
			for (Intent next; (next = nextStarted(app)) != null; ) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, next).setup().get();
			}
			System.out.println("Screen: " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
			print(screen.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static Intent nextStarted(Application app) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
