/*
 * Runs a sticky service, promoted to foreground on Android O and later, that keeps uploading the
 * rows of one local entity table until the table is empty. The entity name and application id
 * arrive in the start intent, are copied to preferences and are read back in onCreate, so a
 * restart without an intent can resume; the sender thread removes them when it finishes for good.
 * A single SendPanicAlarmThread per service loops on a 10 s cycle, and connectivity broadcasts and
 * repeated starts either shorten its wait or start a replacement. Every access to the thread
 * reference goes through the service's monitor.
 */
package com.obrovio.logesta.plugins.panic;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.obrovio.core.Init;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.logesta.R;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DispatchPanicAlarmService extends Service {


    /**
     * Used both as intent extra names and as preference keys, so the same value is found either
     * way.
     */
    public static String EXTRA_PANIC_ALARM_ENTITY_NAME = "panicAlarmEntityName";
    public static String EXTRA_PANIC_ALARM_APP_ID = "panicAlarmAppId";
    String mEntityName = "";
    long mAppId = 0;
    BroadcastReceiver mConnectivityChangeReceiver;
    private SendPanicAlarmThread mSendPanicAlarmQueueThread = null;

    public DispatchPanicAlarmService() {
        // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as connected
        // and triggers the sender.
        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (!noConnectivity) {
                    processSendPanicAlarmQueue(context);
                }
            }
        };
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("DispatchPanicAlarm", "onCreate");

        // A null global context is treated as a recreated process, so the core is initialised
        // before any manager is used.
        if (Global._Context == null) {
            Log.d("PING", "Reinicialización en envío de alarma de pánico");
            AMPLogManager.info("Reinicialización en envío de alarma de pánico");
            Init.initialize(getApplicationContext());
        }

        // Null default: when nothing is persisted there is no pending work and init() is not
        // called here.
        mEntityName = PreferencesManager.getStringPreference(this, EXTRA_PANIC_ALARM_ENTITY_NAME, null);
        mAppId = PreferencesManager.getLongPreference(this, EXTRA_PANIC_ALARM_APP_ID, 0);

        if (mEntityName != null) {
            init();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("DispatchPanicAlarm", "onStartCommand");

        // A sticky restart delivers no intent; the values restored in onCreate are kept then
        if (intent != null) {
            mEntityName = intent.getStringExtra(EXTRA_PANIC_ALARM_ENTITY_NAME);
            mAppId = intent.getLongExtra(EXTRA_PANIC_ALARM_APP_ID, 0);

            PreferencesManager.putStringPreference(this, EXTRA_PANIC_ALARM_ENTITY_NAME, mEntityName);
            PreferencesManager.putLongPreference(this, EXTRA_PANIC_ALARM_APP_ID, mAppId);
        }

        init();

        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back to onCreate with the persisted values.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("DispatchPanicAlarm", "onDestroy");

        // Pairs with the registration in init().
        unregisterReceiver(mConnectivityChangeReceiver);

        super.onDestroy();
    }

    private void init() {

        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver may fire right after
        // registering; with a sender already running that only sets its skip flag.
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        processSendPanicAlarmQueue(getApplicationContext());

        // Foreground promotion only from O onward, where started services running in the
        // background are otherwise limited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        }
    }

    private synchronized void processSendPanicAlarmQueue(Context context) {
        // Only one sender thread exists per service instance. Later triggers just cut its current
        // or next wait short.
        if (mSendPanicAlarmQueueThread != null) {
            mSendPanicAlarmQueueThread.skip();
        } else {
            mSendPanicAlarmQueueThread = new SendPanicAlarmThread(context);
            mSendPanicAlarmQueueThread.start();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForeground() {

        Intent notificationIntent = new Intent(this, AmplusActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Newer platforms require an explicit mutability flag; UPDATE_CURRENT refreshes any
        // existing PendingIntent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A fixed id, so repeated calls update one notification rather than stacking new ones.
        int idNotification = 200;

        String label = LanguageManager.getText("Alarm");
        String text = LanguageManager.getText("SendingAlarm");

        // Posted on the AlarmService channel, which must already exist for the notification to
        // show on O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "AlarmService")
                .setSmallIcon(R.drawable.ic_stat_notify_new_message)
                .setContentTitle(label)
                .setContentText(text)
                .setContentIntent(contentIntent);

        Notification notification = notificationBuilder.build();

        // From Q a foreground service type is passed; data sync matches uploading rows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(idNotification, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }else{
            startForeground(idNotification, notification);
        }
    }

    /**
     * Owns the upload loop; mEntity is cached per thread, so a replacement sender looks the entity
     * up again.
     */
    private class SendPanicAlarmThread extends Thread {
        /**
         * Set by skip() so that the current or next 10 s wait is cut short once.
         */
        private volatile boolean mSkipSleep = false;
        private EntityVersion mEntity;

        private Context mContext;

        public SendPanicAlarmThread(Context context) {
            mContext = context;
        }

        public void skip() {
            mSkipSleep = true;
        }

        @Override
        public void run() {
            Log.e("SendPanicAlarmThread", "start");

            long cycleTime = TimeUnit.SECONDS.toMillis(10);

            try {
                DatabaseManager dbManager = Global.getDatabaseManager();

                // An empty table at start skips the loop and goes straight to cleanup and
                // stopSelf().
                int rowsCount = dbManager.getRowsCount(mEntityName);

                Log.e("SendPanicAlarmThread", "Rowscount: " + rowsCount);

                while (rowsCount > 0) {

                    try {
                        // Without a network the attempt is skipped and the thread just waits for
                        // the next cycle or a connectivity broadcast.
                        if (NetworkManager.isNetworkAvailable(mContext)) {

                            checkCredentials();

                            checkEntity(mEntityName);

                            // An entity found in no application ends the loop; preferences are
                            // then cleared and the service stops.
                            if (mEntity == null) {
                                AMPLogManager.error("Envío de alarma de pánico - La entidad es null");

                                break;
                            }

                            SynchroManager.syncSend(mContext, null, mEntity);

                            Log.e("SendPanicAlarmThread", "Envío realizado");

                            // Rows still present after the send, such as ones the send did not
                            // remove, keep the loop going.
                            rowsCount = dbManager.getRowsCount(mEntityName);

                            if (rowsCount == 0)
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e("SendPanicAlarmThread", "Envío fallido");
                        AMPLogManager.error(Global.getStackTraceLog("Envío de estados de mensajes", ex));

                        // Only an exact TokenException ends the loop; other errors are logged and
                        // retried next cycle.
                        if (ex.getClass().equals(TokenException.class)) {
                            break;
                        }
                    }

                    // Sleeps in 500 ms slices and checks the skip flag after each, so a skip at
                    // 3.2 s ends the wait at 3.5 s instead of 10 s.
                    for (long slept = 0; slept < cycleTime && !mSkipSleep; slept += 500)
                        Thread.sleep(500);

                    // Reset so that one skip shortens one wait only.
                    mSkipSleep = false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Clearing the reference under the service monitor means each trigger either calls
            // skip() on this thread before this point or creates a new sender after it, so none is
            // lost.
            synchronized (DispatchPanicAlarmService.this) {
                mSendPanicAlarmQueueThread = null;

                // A start or reconnection after the last count is handed to a new sender.
                if (mSkipSleep) {
                    processSendPanicAlarmQueue(mContext);
                    return;
                }
            }

            // Runs on every other exit path, so a later onCreate finds no entity name and does not init.
            PreferencesManager.removePreference(getApplicationContext(), EXTRA_PANIC_ALARM_ENTITY_NAME);
            PreferencesManager.removePreference(getApplicationContext(), EXTRA_PANIC_ALARM_APP_ID);

            Log.e("SendPanicAlarmThread", "finish");
            // stopSelf leads to onDestroy, which unregisters the connectivity receiver.
            stopSelf();
        }

        private void checkCredentials() {
            // Loaded once into the global credentials and reused by every later send.
            if (Global._Credentials == null) {
                Log.e("DispatchPanicAlarm", "Obtener credenciales");
                DatabaseManager dbManager = Global.getDatabaseManager();
                Global._Credentials = dbManager.getCredentials();
            }
        }

        private void checkEntity(String entityName) throws SoapException, IOException, TokenException {
            if (mEntity == null) {
                Log.e("SendPanicAlarmThread", "Obtener entidad");
                mEntity = getEntity(entityName);
            }
        }

        /**
         * With a positive app id only that application's schema is searched; with 0, as sent by
         * the plugin when no application was loaded, every application on disk is loaded and the
         * first schema that yields the entity wins.
         */
        private EntityVersion getEntity(String entityName) throws SoapException, IOException, TokenException {

            if (mAppId > 0) {
                ApplicationVersion app = ApplicationManager.loadAppFromDisk(String.valueOf(mAppId));
                return EntityManager.getEntity(entityName, app.getSchemaVersion());
            } else {
                List<ApplicationVersion> appList = ApplicationManager.getApplicationsListFromDisk();

                for (ApplicationVersion app : appList) {
                    ApplicationVersion appObject = ApplicationManager.loadAppFromDisk(app.getIdApplication().getString());

                    EntityVersion entity = EntityManager.getEntity(entityName, appObject.getSchemaVersion());

                    if (entity != null) {
                        return entity;
                    }
                }
            }

            // Null here leaves mEntity null, which ends the sender loop in run().
            return null;
        }
    }
}
