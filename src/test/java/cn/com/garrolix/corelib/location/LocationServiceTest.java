/*
 * Tests LocationService with Robolectric's LocationManager and Geocoder shadows. Each test resets
 * the service singleton so it binds to a fresh activity. The test then enables GPS with a current
 * fix at 30.28, 120.13 and sets a default geocoder answer. The tests cover a one-shot request, the
 * polled reading through XrmGeoLocation, an interrupted synchronous request, address building, the
 * error-text table, and the dialog shown when location services are off. locate collects whatever
 * the callback passes; locateOnce reads it at once and so relies on delivery before getBDLocation
 * returns.
 */
package cn.com.garrolix.corelib.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDLocation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cn.com.garrolix.AppTestCase;
import cn.com.garrolix.corelib.CorelibApplication;
import cn.com.garrolix.xrm.jsbridge.XrmGeoLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceTest extends AppTestCase {
	private Activity activity;
	private ShadowLocationManager device;

	@Before
	public void placeDevice() {
		// Without the reset, the singleton would keep the activity from an earlier test.
		ReflectionHelpers.setStaticField(LocationService.class, "INSTANCE", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.28);
		fix.setLongitude(120.13);
		// The fix is stamped with the current time so it counts as a recent fix.
		fix.setTime(System.currentTimeMillis());
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		geocoderFinds(address("中国浙江省杭州市西湖区文三路90号", "杭州市", "东部软件园"));
	}

	private static Address address(String line, String city, String place) {
		Address address = new Address(Locale.CHINA);
		// Passing null leaves the address line unset, so the address has to be built from its
		// parts.
		if (line != null) {
			address.setAddressLine(0, line);
		}
		address.setCountryName("中国");
		address.setLocality(city);
		address.setThoroughfare("文三路");
		address.setSubThoroughfare("90号");
		address.setFeatureName(place);
		return address;
	}

	private static void geocoderFinds(Address... addresses) {
		// This reaches the Geocoder inside the app's own location client, so the service sees
		// exactly these addresses; calling it with no arguments makes the lookup find nothing.
		Geocoder geocoder = ReflectionHelpers.getField(CorelibApplication.getLocationClient(), "mGeocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(addresses));
	}

	/** What one one-shot request of the service gives: the Location, or the error text, once it comes. */
	private List<Object> locate() {
		// The list stays empty until the callback runs; it holds either a Location or an error
		// string.
		final List<Object> result = new ArrayList<>();
		LocationService.getInstance(activity).getBDLocation(new LocationService.BDCallback<Location>() {
			@Override
			public void onSuccess(Location location) {
				result.add(location);
			}

			@Override
			public void onError(String msg) {
				result.add(msg);
			}
		});
		return result;
	}

	private String formatAddress(BDLocation fix, String poi) {
		// formatAddress is private, so it is called by reflection with its exact parameter types.
		return ReflectionHelpers.callInstanceMethod(LocationService.getInstance(activity), "formatAddress",
				ReflectionHelpers.ClassParameter.from(BDLocation.class, fix), ReflectionHelpers.ClassParameter.from(String.class, poi));
	}

	private Object locateOnce() {
		return locate().get(0);
	}

	@Test
	public void oneShotAndPolledFixesBecomeLocations() {
		Location once = (Location) locateOnce();
		// The address line "中国浙江省杭州市西湖区文三路90号" loses its country prefix and gains the place name
		// "东部软件园" at the end.
		assertEquals("浙江省杭州市西湖区文三路90号东部软件园", once.getAddress());
		assertEquals("杭州市", once.getCity());
		assertEquals("东部软件园", once.getPoiName());
		assertEquals(30.28, once.getLatitude(), 1e-9);

		// The polled reading returns JSON text with the same address and coordinates as the
		// one-shot request.
		String polled = XrmGeoLocation.getInstance(activity).getGeoLocation();
		assertTrue(polled, polled.contains("\"address\":\"浙江省杭州市西湖区文三路90号东部软件园\""));
		assertTrue(polled, polled.contains("\"longitude\":120.13"));

		// Setting the interrupt flag first makes the synchronous request give up and return null.
		// Thread.interrupted then shows the flag survived and also clears it for later tests.
		Thread.currentThread().interrupt();
		assertNull(LocationService.getInstance(activity).requestNowtimeLocation());
		assertTrue(Thread.interrupted());
	}

	@Test
	public void addressIsBuiltFromTheFixOrNamesTheCoordinates() {
		// With no address line and an empty place name, the address is built as city + country +
		// street + number: "杭州市" + "中国" + "文三路" + "90号".
		geocoderFinds(address(null, "杭州市", ""));
		assertEquals("杭州市中国文三路90号", ((Location) locateOnce()).getAddress());
		// With no geocoder result at all, the text names the raw coordinates instead.
		geocoderFinds();
		assertEquals("未能解析位置信息!坐标信息(lat:30.28,lon:120.13)", ((Location) locateOnce()).getAddress());

		BDLocation fix = new BDLocation();
		// With the address string, country, street and number all null, only the city is left, and
		// an empty place name adds nothing.
		for (String unknown : new String[]{"mAddrStr", "mCountry", "mStreet", "mStreetNumber"}) {
			ReflectionHelpers.setField(fix, unknown, null);
		}
		ReflectionHelpers.setField(fix, "mCity", "杭州市");
		assertEquals("杭州市", formatAddress(fix, ""));
		// Once an address string is present it replaces the city, and the place name is appended
		// to it.
		ReflectionHelpers.setField(fix, "mAddrStr", "浙江省杭州市");
		assertEquals("浙江省杭州市东部软件园", formatAddress(fix, "东部软件园"));
	}

	@Test
	public void errorsAreTakenFromTheDiagnosticTable() {
		// Without a last known fix, the request fails with the same text that the table gives for
		// the pair (62, 9).
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertEquals("定位失败，无法获取任何有效定位依据", locateOnce());

		LocationService service = LocationService.getInstance(activity);
		assertEquals("定位失败，无法获取任何有效定位依据", service.gerErrorInfo(62, 9));
		assertEquals("定位失败，无法获取有效定位依据，请检查运营商网络或者Wi-Fi网络是否正常开启，尝试重新请求定位", service.gerErrorInfo(62, 5));
		assertEquals("定位失败，无法获取有效定位依据，请尝试插入一张sim卡或打开Wi-Fi重试", service.gerErrorInfo(62, 6));
		assertEquals("定位失败，飞行模式下无法获取有效定位依据，请关闭飞行模式重试", service.gerErrorInfo(62, 7));
		assertEquals("定位失败，请您检查您的网络状态", service.gerErrorInfo(67, 3));
		assertEquals("定位失败，请确认您定位的开关打开状态，是否赋予APP定位权限", service.gerErrorInfo(167, 8));
		// Unknown pairs give an empty string, including a known first code with an unknown second
		// code, as in (62, 3).
		assertEquals("", service.gerErrorInfo(62, 3));
		assertEquals("", service.gerErrorInfo(161, 0));
	}

	@Test
	public void locationServicesOffShowTheDialogOrTheError() throws Exception {
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		List<List<Object>> asked = new ArrayList<>();
		// The request runs on a worker thread, and the dialog appears only once the main looper
		// idles after the join.
		Thread worker = new Thread(() -> asked.add(locate()));
		worker.start();
		worker.join();
		List<Object> error = asked.get(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未开启定位服务", shadowOf(dialog).getTitle());
		// Nothing is delivered while the dialog waits for an answer.
		assertTrue(error.isEmpty());
		// Pressing the positive button is what delivers the error to the waiting callback.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("定位失败，没有开启定位服务！"), error);

		// With the dialog turned off, the error comes back at once and locateOnce can read it.
		LocationService.getInstance(activity).showDialog = false;
		assertEquals("定位失败，没有开启定位服务！", locateOnce());
	}
}
