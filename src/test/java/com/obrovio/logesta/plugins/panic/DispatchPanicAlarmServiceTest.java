/*
 * Drives DispatchPanicAlarmService as Android would. It checks that the service sends each queued
 * row of an entity to WebServiceStandIn in order, removes the rows locally, clears its saved
 * entity and app id and stops itself. Other tests cover waiting offline until a connectivity
 * broadcast, stopping with rows kept when the entity is unknown or the credentials are refused,
 * and resuming from preferences after the globals are cleared. Sending is asynchronous, so
 * outcomes are checked with await.
 */
package com.obrovio.logesta.plugins.panic;

import static com.obrovio.logesta.plugins.panic.DispatchPanicAlarmService.EXTRA_PANIC_ALARM_APP_ID;
import static com.obrovio.logesta.plugins.panic.DispatchPanicAlarmService.EXTRA_PANIC_ALARM_ENTITY_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obrovio.SignedInTest;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.PreferencesManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DispatchPanicAlarmServiceTest extends SignedInTest {

	/** Started as SendAlarm starts it. */
	private DispatchPanicAlarmService start(String entity) {
		// The intent carries app id 0 and start id 1; create and startCommand run onCreate and
		// then onStartCommand.
		return Robolectric.buildService(DispatchPanicAlarmService.class, new Intent()
				.putExtra(EXTRA_PANIC_ALARM_ENTITY_NAME, entity).putExtra(EXTRA_PANIC_ALARM_APP_ID, 0L)).create().startCommand(0, 1).get();
	}

	@Test
	public void sendsTheQueuedAlarmsThenStops() throws Exception {
		queueAlarm("Fire");
		queueAlarm("Flood");

		DispatchPanicAlarmService service = start("ALARMA_PANICO");
		await(() -> shadowOf(service).isStoppedBySelf());

		List<Map<String, String>> sent = standIn.getRows("ALARMA_PANICO");
		// Rows arrive in the order they were queued, with values as raw JSON strings.
		assertEquals(2, sent.size());
		assertEquals("\"Fire\"", sent.get(0).get("TIPO"));
		assertEquals("\"Flood\"", sent.get(1).get("TIPO"));
		assertEquals("\"ana\"", sent.get(1).get("USUARIO"));
		// Sent rows no longer remain in the local table.
		assertEquals(0, db.getRowsCount("ALARMA_PANICO"));
		// The entity and app id saved for a restart are cleared once the work is done.
		assertNull(PreferencesManager.getStringPreference(app, EXTRA_PANIC_ALARM_ENTITY_NAME, null));
		assertEquals(0, PreferencesManager.getLongPreference(app, EXTRA_PANIC_ALARM_APP_ID, 0));

		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The service runs in the foreground with notification id 200 on the AlarmService channel,
		// and the notification opens AmplusActivity.
		assertEquals(200, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("AlarmService", notification.getChannelId());
		assertEquals("Alarm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Sending alarm", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AmplusActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// A start after the sender finished gets a new sender
		queueAlarm("Quake");
		// Start id 2 goes to the same instance after it stopped itself; the third alarm still
		// reaches the server.
		service.onStartCommand(new Intent().putExtra(EXTRA_PANIC_ALARM_ENTITY_NAME, "ALARMA_PANICO"), 0, 2);
		await(() -> standIn.getRows("ALARMA_PANICO").size() == 3);
	}

	@Test
	public void offlineKeepsTheAlarmsUntilConnectivityReturns() throws Exception {
		queueAlarm("Fire");
		setOnline(false);

		DispatchPanicAlarmService service = start("ALARMA_PANICO");
		// A fixed wait is used, since there is no event to await when nothing is sent.
		Thread.sleep(1000);
		assertTrue(standIn.getRows("ALARMA_PANICO").isEmpty());
		assertEquals(1, db.getRowsCount("ALARMA_PANICO"));

		setOnline(true);
		// The broadcast is delivered on the main looper, which idle runs, and the service then
		// sends the row.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(1, standIn.getRows("ALARMA_PANICO").size());
		assertEquals(0, db.getRowsCount("ALARMA_PANICO"));
	}

	@Test
	public void unknownEntityOrRefusedCredentialsStopWithTheRowsKept() throws Exception {
		// OTRA is a real table but not an entity the service handles, so the dispatch stops
		// without touching it.
		db.getWritableDatabase().execSQL("CREATE TABLE OTRA (TIPO TEXT)");
		db.getWritableDatabase().execSQL("INSERT INTO OTRA VALUES ('Fire')");
		DispatchPanicAlarmService unknown = start("OTRA");
		await(() -> shadowOf(unknown).isStoppedBySelf());
		assertEquals(1, db.getRowsCount("OTRA"));
		// The saved entity is cleared here too.
		assertNull(PreferencesManager.getStringPreference(app, EXTRA_PANIC_ALARM_ENTITY_NAME, null));

		queueAlarm("Fire");
		db.getWritableDatabase().execSQL("UPDATE users SET credentials = ?", new Object[]{USER + ":wrong"});
		// With the global cleared, the only credentials left are the wrong ones in the users row,
		// which WebServiceStandIn refuses.
		Global._Credentials = null;
		DispatchPanicAlarmService refused = start("ALARMA_PANICO");
		await(() -> shadowOf(refused).isStoppedBySelf());
		assertEquals(1, db.getRowsCount("ALARMA_PANICO"));
		assertTrue(standIn.getRows("ALARMA_PANICO").isEmpty());
	}

	@Test
	public void recreatedServiceResumesFromItsPreferences() throws Exception {
		queueAlarm("Fire");
		PreferencesManager.putStringPreference(app, EXTRA_PANIC_ALARM_ENTITY_NAME, "ALARMA_PANICO");
		PreferencesManager.putLongPreference(app, EXTRA_PANIC_ALARM_APP_ID, 1);
		// Clears Global after the preferences are saved, as if the process had been killed.
		restartProcess();

		DispatchPanicAlarmService service = Robolectric.buildService(DispatchPanicAlarmService.class).create().get();
		// The intent is null, as a restart of the service may deliver it, so the entity and app id
		// can only come from preferences.
		service.onStartCommand(null, 0, 2);

		await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(1, standIn.getRows("ALARMA_PANICO").size());
		// Resuming set the global context again.
		assertNotNull(Global._Context);
	}
}
