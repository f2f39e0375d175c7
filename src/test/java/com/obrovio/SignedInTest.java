/*
 * Serves as the base for the Robolectric tests that need a signed-in user. Each test gets cleared
 * globals, a users row and preferences for that user, and a local HTTP server where both test
 * users can sign in. Subclasses use the helpers to post messages as either user, queue panic
 * alarms, read the first row of a query, switch connectivity and wait for asynchronous work. The
 * setup order matters: globals are cleared before Init.initialize runs, and the database manager
 * is read from Global only after that.
 */
package com.obrovio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrovio.core.Init;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.utils.serializer.JsonHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.WebServiceStandIn;

/**
 * Starts each test signed in as a sign-in would leave it (user row, login, credentials), with the
 * web-service stand-in on a free loopback port and the server URL setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {
	/**
	 * These are compound user names registered with the password "secret" in WebServiceStandIn;
	 * USER is the signed-in one.
	 */
	protected static final String USER = "ana@cliente";
	protected static final String OTHER = "luis@cliente";

	protected Application app;
	protected WebServiceStandIn standIn;
	protected DatabaseManager db;

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clears any globals still set before Init.initialize runs, so each test starts as a new
		// process would.
		restartProcess();
		Init.initialize(app);
		db = Global.getDatabaseManager();
		// Port 0 lets the system choose a free port; getPort then reports the one actually bound.
		standIn = new WebServiceStandIn(0, USER + ":secret", OTHER + ":secret");
		PreferencesManager.putStringPreference(app, SystemVariables.SERVER_URL, "http://127.0.0.1:" + standIn.getPort() + "/");
		PreferencesManager.putStringPreference(app, SystemVariables.LOGIN, "ana");
		// The third column holds the credentials in user:password form, the same string that is
		// put into Global._Credentials below.
		db.getWritableDatabase().execSQL("INSERT INTO users VALUES (?, ?, ?)", new Object[]{"ana", USER, USER + ":secret"});
		Global._Credentials = USER + ":secret";
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	/** Leaves the globals as a new process has them. */
	protected static void restartProcess() throws Exception {
		// The field is reached by reflection and made accessible, so it can be nulled whatever its
		// visibility.
		Field databaseManager = Global.class.getDeclaredField("databaseManager");
		databaseManager.setAccessible(true);
		databaseManager.set(null, null);
		Global._Context = null;
		Global._Credentials = null;
		Global._App = null;
	}

	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times, 50 ms apart, so about 15 s at most. The final assert fails the
		// test if the condition never became true, and passes at once if it already holds.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);

		assertTrue(condition.getAsBoolean());
	}

	/** A message on the stand-in, sent by the sender. */
	protected static Message post(String sender, String destination, String date) throws Exception {
		// WebServiceStandIn takes the sender from the credentials, so they are switched to the
		// sender's for the call and put back after it.
		String signedIn = Global._Credentials;
		Global._Credentials = sender + ":secret";
		// The date is set explicitly, in day-first form, so tests can post messages out of time
		// order.
		Message message = (Message) JsonHelper.fromJson("{\"destination\":\"" + destination + "\",\"subject\":\"Hola\",\"body\":\"Texto\",\"date\":\"" + date + "\"}", Message.class);
		ServiceManager.sendMessage(message);
		Global._Credentials = signedIn;
		return message;
	}

	/** A panic alarm queued as SendAlarm queues it. */
	@SuppressWarnings("unchecked")
	protected void queueAlarm(String type) {
		// Both flags are the text "true"; PGPanicPluginTest reads the same values back from a row
		// that SendAlarm stored.
		HashMap<String, String> row = new HashMap<>();
		row.put("USUARIO", "ana");
		row.put("TIPO", type);
		row.put("$ready_to_send", "true");
		row.put("$delete", "true");
		db.insert("ALARMA_PANICO", new HashMap[]{row}, true);
	}

	/** The first row of the query, its columns joined by |. */
	protected String firstRow(String sql) {
		try (Cursor cursor = db.getReadableDatabase().rawQuery(sql, null)) {
			StringBuilder row = new StringBuilder();

			// moveToFirst is called on every pass, which keeps the cursor on the first row. On an
			// empty result it is false and the method returns "". Example: a row 7, Avisos gives
			// "7|Avisos".
			for (int i = 0; cursor.moveToFirst() && i < cursor.getColumnCount(); i++)
				row.append(i > 0 ? "|" : "").append(cursor.getString(i));

			return row.toString();
		}
	}

	protected void setOnline(boolean online) {
		// A null active network reads as offline to code that asks ConnectivityManager for it;
		// online installs a connected Wi-Fi network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}
}
