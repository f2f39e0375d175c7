/*
 * Exposes two Cordova actions for panic alarms: PlayAlarm vibrates the device a requested number
 * of cycles, and SendAlarm records an alarm row in a local SQLite table and hands that table to
 * DispatchPanicAlarmService for upload. execute only dispatches; each action parses its first
 * argument on Cordova's thread pool and reports the outcome later through the CallbackContext.
 * SendAlarm first checks that the named table exists, then inserts one row stamped with user, time
 * and location, and starts the dispatch service only when it is not already running.
 */
package com.obrovio.logesta.plugins;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.obrovio.core.globals.GeoLocationHelper;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.plugins.BasePlugin;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.logesta.plugins.panic.DispatchPanicAlarmService;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PGPanicPlugin extends BasePlugin {

    @Override
    public synchronized boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        Log.d("Plugin", action);

        try {
            if (action.equals("PlayAlarm")) {
                this.playAlarm(action, args, callbackContext);
                return true;
            } else if (action.equals("SendAlarm")) {
                this.sendAlarm(action, args, callbackContext);
                return true;
            }
        } catch (Exception e) {
            // Only exceptions thrown while queuing land here; they are reported through error()
            // and the method then returns false.
            this.error(callbackContext, action, e);
        }

        return false;
    }

    private void playAlarm(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // An empty argument array gets the insufficient-parameters response rather than an
                // exception.
                if (args.length() > 0) {
                    try {
                        // The first argument must be a JSON string that JsonHelper turns into the
                        // request; parse failures go to error() tagged with the action name.
                        PlayAlarmRequest request = (PlayAlarmRequest) JsonHelper.fromJson(args.getString(0), PlayAlarmRequest.class);
                        PGPanicPlugin.this.playAlarm(callbackContext, request);
                    } catch (Exception e) {
                        PGPanicPlugin.this.error(callbackContext, action, e);
                    }
                } else {
                    PGPanicPlugin.this.sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    private void playAlarm(CallbackContext callbackContext, PGPanicPlugin.PlayAlarmRequest params) {
        if (params != null) {

            // A repeat of zero or less is treated as one vibration cycle; repeat 3 gives three
            // cycles.
            vibrate(params.getRepeat() > 0 ? params.getRepeat() : 1);

            callbackContext.success();
        } else {
            sendInsuficientParams(callbackContext);
        }
    }

    private void sendAlarm(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (args.length() > 0) {
                    try {
                        // Same parsing contract as PlayAlarm, with the string parsed into a
                        // SendAlarmRequest.
                        SendAlarmRequest request = (SendAlarmRequest) JsonHelper.fromJson(args.getString(0), SendAlarmRequest.class);
                        PGPanicPlugin.this.sendAlarm(callbackContext, request);
                    } catch (Exception e) {
                        PGPanicPlugin.this.error(callbackContext, action, e);
                    }
                } else {
                    PGPanicPlugin.this.sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    private void sendAlarm(CallbackContext callbackContext, PGPanicPlugin.SendAlarmRequest params) {
        // Entity and type are both required; a missing one gets the insufficient-parameters
        // response before the database is touched.
        if (params != null && params.getEntity() != null && params.getType() != null) {

            String entityName = params.getEntity();

            // The entity name is a local table name; when no such table exists the caller receives
            // error code 1 with EntityNotFound.
            if (checkIfEntityExists(entityName)) {

                // The row is inserted before the service is started, so the sender's first row
                // count already includes this alarm.
                insert(entityName, params.getType());

                sendEntity(entityName);

                callbackContext.success();

            } else {
                sendErrorResponse(callbackContext, 1, "EntityNotFound");
            }

        } else {
            sendInsuficientParams(callbackContext);
        }
    }

    /**
     * Builds an array of 500 ms values, two entries per cycle: repeat 3 gives six entries of 500,
     * while repeat 0 or 1 keeps the two-entry array.
     */
    private void vibrate(int repeat) {
        long vibrateDuration = 500;
        long vibratePause = 500;

        long[] pattern = new long[2];

        pattern[0] = vibrateDuration;
        pattern[1] = vibratePause;

        if (repeat > 1) {
            pattern = new long[(repeat * 2)];

            int i = 0;

            while (i < pattern.length) {
                pattern[i++] = vibrateDuration;
                pattern[i++] = vibratePause;
            }
        }

        // The -1 is passed as the repeat index; in Android's vibration pattern convention that
        // plays the pattern once without looping.
        DeviceUtil.vibrate(getActivity().getApplicationContext(), pattern, -1);
    }

    /**
     * Runs on its own thread so the waits between plays never block the caller; when no ringtone
     * can be resolved for the URI nothing is played.
     */
    private void beep(int repeat) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Uri alarmUri = getBeepUri(getActivity().getApplicationContext());

                Ringtone alarmRingtone = RingtoneManager.getRingtone(getActivity().getBaseContext(), alarmUri);

                if (alarmRingtone != null) {

                    for (long i = 0; i < repeat; ++i) {
                        alarmRingtone.play();

                        long timeSlice = 100;
                        long timeLimit = 5000;

                        // Wait until the sound ends, at most five seconds per repetition
                        while (alarmRingtone.isPlaying() && timeLimit > 0) {
                            timeLimit -= timeSlice;

                            try {
                                Thread.sleep(timeSlice);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag; the polling loop still continues
                                // until the sound ends or the limit runs out.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    private Uri getBeepUri(Context context) {
        return Uri.parse(String.format("android.resource://%s/raw/beep", context.getPackageName()));
    }

    private Location getLocation() {

        // May return null; insert() then falls back to 0,0 coordinates.
        return GeoLocationHelper.getLocationManager(getActivity().getApplicationContext()).getLocation(10);
    }

    private boolean checkIfEntityExists(String entityName) {

        DatabaseManager dbManager = Global.getDatabaseManager(getActivity().getApplicationContext());

        // Queries sqlite_master for a table of that name; single quotes in the name are doubled so
        // it stays one SQL string literal, e.g. a'b becomes a''b.
        return dbManager.check(String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'", entityName.replace("'", "''")));
    }

    private void insert(String entityName, String type) {

        // One row as a column-to-value map; keys with a $ prefix are set beside the plain columns
        // USUARIO, TIPO, FECHA_HORA, LATITUD and LONGITUD.
        HashMap<String, String> result = new HashMap<>();

        double latitude = 0;
        double longitude = 0;

        Location location = getLocation();

        // Without a location fix both coordinates stay 0, so the row is still inserted rather than
        // failing.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        DatabaseManager dbManager = Global.getDatabaseManager(getActivity().getApplicationContext());

        UserContract user = dbManager.getUser(SystemVariables.getLogin());

        // X carries longitude and Y latitude, the usual map axis order.
        result.put("$HDN_XCoord", String.valueOf(longitude));
        result.put("$HDN_YCoord", String.valueOf(latitude));
        result.put("$ready_to_send", Boolean.TRUE.toString());
        result.put("$delete", Boolean.TRUE.toString());

        result.put("USUARIO", user.getLogin());
        result.put("TIPO", type);
        result.put("FECHA_HORA", DateTime.getAMPlusDateTime());
        result.put("LATITUD", String.valueOf(latitude));
        result.put("LONGITUD", String.valueOf(longitude));

        // The single row is passed as a one-element array.
        dbManager.insert(entityName, new HashMap[]{result}, true);
    }

    private void sendEntity(String entityName) {
        Context context = this.getActivity().getApplicationContext();

        // When the service is already running no new intent is sent, so it keeps the entity name
        // and app id it was started with.
        if (!isMyServiceRunning(context, DispatchPanicAlarmService.class)) {
            // Stays 0 when no application is loaded; the service then searches every stored
            // application for the entity.
            long appId = 0;

            if (Global._App != null)
                appId = Global._App.getIdApplication().getLong();

            Intent service = new Intent(context, DispatchPanicAlarmService.class);
            service.putExtra(DispatchPanicAlarmService.EXTRA_PANIC_ALARM_ENTITY_NAME, entityName);
            service.putExtra(DispatchPanicAlarmService.EXTRA_PANIC_ALARM_APP_ID, appId);

            this.getActivity().startService(service);
        }
    }

    private static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and a match is by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deserialisation target for PlayAlarm; repeat is the number of vibration cycles.
     */
    class PlayAlarmRequest {

        int repeat;

        public PlayAlarmRequest(int repeat) {
            this.repeat = repeat;
        }

        public int getRepeat() {
            return repeat;
        }

        public void setRepeat(int repeat) {
            this.repeat = repeat;
        }
    }

    /**
     * Deserialisation target for SendAlarm: entity names the local table and type is written to
     * the TIPO column.
     */
    class SendAlarmRequest {

        String entity;
        String type;

        public SendAlarmRequest(String entity, String type) {
            this.entity = entity;
            this.type = type;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
