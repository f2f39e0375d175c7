/*
 * Calls the panic plugin through a real Cordova PluginManager on an AmplusActivity with a mocked
 * web view, and reads the result the plugin sends back. It checks that PlayAlarm turns a repeat
 * count into a vibration pattern. It checks that SendAlarm stores an alarm row with the user,
 * type, last GPS location and send flags, then starts DispatchPanicAlarmService. It also checks
 * that bad input gives its error code without storing or starting anything.
 */
package com.obrovio.logesta.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.obrovio.SignedInTest;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.logesta.plugins.panic.DispatchPanicAlarmService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PGPanicPluginTest extends SignedInTest {

	/** The plugin called as Cordova's bridge calls it, on the app's activity. */
	private PluginResult exec(String action, String args) {
		// The activity is only built, not created, so its lifecycle does not run; it serves as the
		// context for the config and the plugin interface.
		AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class).get();
		ConfigXmlParser config = new ConfigXmlParser();
		// The plugin entries come from the app's config.xml, so PGPanicPlugin must be declared
		// there for exec to find it.
		config.parse(activity);
		CordovaWebView webView = mock(CordovaWebView.class);
		new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries()).exec("PGPanicPlugin", action, "cb", args);
		ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
		// The result may come from another thread, so the mock is waited on for up to 15 s for a
		// call with callback id cb.
		verify(webView, timeout(15000)).sendPluginResult(result.capture(), eq("cb"));
		return result.getValue();
	}

	@Test
	public void playAlarmVibratesOncePerRepeat() {
		Vibrator vibrator = app.getSystemService(Vibrator.class);

		assertEquals(PluginResult.Status.OK.ordinal(), exec("PlayAlarm", "[{\"repeat\":3}]").getStatus());
		// Repeat 3 gives three on/off pairs of 500 ms each.
		assertArrayEquals(new long[]{500, 500, 500, 500, 500, 500}, shadowOf(vibrator).getPattern());

		assertEquals(PluginResult.Status.OK.ordinal(), exec("PlayAlarm", "[{\"repeat\":0}]").getStatus());
		// Repeat 0 still gives one pair, not an empty pattern.
		assertArrayEquals(new long[]{500, 500}, shadowOf(vibrator).getPattern());
	}

	@Test
	public void sendAlarmStoresTheAlarmAndStartsItsDispatch() {
		// The permission and a last GPS fix at 40.5, -3.25 are what the stored coordinates below
		// come from.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.5);
		location.setLongitude(-3.25);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		// The loaded app's id, 1, is what the service intent carries as the app id.
		Global._App = ApplicationManager.loadAppFromDisk("1");

		assertEquals(PluginResult.Status.OK.ordinal(), exec("SendAlarm", "[{\"entity\":\"ALARMA_PANICO\",\"type\":\"Fire\"}]").getStatus());

		// Each coordinate is stored twice, latitude also as $HDN_YCoord and longitude also as
		// $HDN_XCoord, and both flags are true.
		assertEquals("ana|Fire|40.5|-3.25|40.5|-3.25|true|true",
				firstRow("SELECT USUARIO, TIPO, LATITUD, LONGITUD, \"$HDN_YCoord\", \"$HDN_XCoord\", \"$ready_to_send\", \"$delete\" FROM ALARMA_PANICO"));
		// Only the day-first shape of the timestamp is checked, since it holds the current time.
		assertTrue(firstRow("SELECT FECHA_HORA FROM ALARMA_PANICO").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(1, db.getRowsCount("ALARMA_PANICO"));

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DispatchPanicAlarmService.class.getName(), service.getComponent().getClassName());
		assertEquals("ALARMA_PANICO", service.getStringExtra(DispatchPanicAlarmService.EXTRA_PANIC_ALARM_ENTITY_NAME));
		assertEquals(1, service.getLongExtra(DispatchPanicAlarmService.EXTRA_PANIC_ALARM_APP_ID, 0));
	}

	@Test
	public void errorsAnswerTheirCodeAndSendNothing() {
		assertEquals("{\"code\":-2,\"message\":\"InsufficientParams\"}", exec("PlayAlarm", "[]").getMessage());
		// A missing type counts as insufficient parameters, code -2, just like a missing argument
		// object.
		assertEquals("{\"code\":-2,\"message\":\"InsufficientParams\"}", exec("SendAlarm", "[{\"entity\":\"ALARMA_PANICO\"}]").getMessage());
		// An entity with no table gives code 1, EntityNotFound.
		assertEquals("{\"code\":1,\"message\":\"EntityNotFound\"}", exec("SendAlarm", "[{\"entity\":\"NINGUNA\",\"type\":\"Fire\"}]").getMessage());
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("StopAlarm", "[]").getStatus());

		// The argument is a string, not an object, so parsing fails with code -1 and an AMPlus log
		// entry naming the action.
		PluginResult malformed = exec("SendAlarm", "[\"{\"]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), malformed.getStatus());
		assertTrue(malformed.getMessage().startsWith("{\"code\":-1,"));
		assertTrue(ShadowLog.getLogsForTag("AMPlus").get(0).msg.startsWith("SendAlarm"));

		// None of the calls above stored a row or started the service.
		assertEquals(0, db.getRowsCount("ALARMA_PANICO"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
