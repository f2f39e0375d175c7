/*
 * Runs the push-notification worker directly with command and parameters as input. It checks that
 * SendPanicAlarm starts the panic dispatch service with the entity name, that base commands such
 * as downloading messages and synchronising act on the database and WebServiceStandIn, and that
 * unknown or missing commands are logged under AMPlus.
 */
package com.obrovio.logesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.obrovio.SignedInTest;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.logesta.plugins.panic.DispatchPanicAlarmService;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PushNotificationWorkerTest extends SignedInTest {

	/** The app's worker as WorkManager runs it for a push. */
	private ListenableWorker.Result push(String command, String parameters) {
		// doWork is called on the test thread, so the result and any direct effects are in place
		// when it returns.
		return TestWorkerBuilder.from(app, PushNotificationWorker.class, Executors.newSingleThreadExecutor())
				.setInputData(new Data.Builder().putString("command", command).putString("parameters", parameters).build()).build().doWork();
	}

	@Test
	public void sendPanicAlarmStartsItsDispatchOnly() {
		assertEquals(ListenableWorker.Result.success(), push("SendPanicAlarm", "ALARMA_PANICO"));

		assertEquals("ALARMA_PANICO", shadowOf(app).getNextStartedService().getStringExtra(DispatchPanicAlarmService.EXTRA_PANIC_ALARM_ENTITY_NAME));
		// The command succeeds without anything logged under AMPlus.
		assertEquals(0, ShadowLog.getLogsForTag("AMPlus").size());
	}

	@Test
	public void baseCommandsRunThroughCommandManager() throws Exception {
		post(OTHER, USER, "01/03/2026 10:00:00");
		assertEquals(ListenableWorker.Result.success(), push("DownloadMessages", null));
		assertEquals(1, MessagingManager.getMessagesCount(MessagingConnector.BoxType.INBOX));

		queueAlarm("Fire");
		// Synchronize sends the queued alarm row; it reaches the server asynchronously, hence
		// await.
		assertEquals(ListenableWorker.Result.success(), push("Synchronize", null));
		await(() -> standIn.getRows("ALARMA_PANICO").size() == 1);
	}

	@Test
	public void unknownOrMissingCommandsAreLogged() {
		assertEquals(ListenableWorker.Result.success(), push("Reboot", null));
		assertEquals(ListenableWorker.Result.success(), push(null, null));

		// There is one log entry each for the unknown and the missing command, and neither starts
		// a service.
		assertEquals(2, ShadowLog.getLogsForTag("AMPlus").size());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
