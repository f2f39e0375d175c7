/*
 * Gives subclasses the hosting activity and one form of error reply. error logs the stack trace
 * and answers code -1 with the exception's message, while sendInsuficientParams answers code -2.
 */
package com.obrovio.core.plugins;

import android.app.Activity;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.AMPLogManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's Cordova plugins. Errors answer a JSON object holding code and message.
 */
public abstract class BasePlugin extends CordovaPlugin {
	public static final int ERROR_CODE = -1;
	public static final int INSUFFICIENT_PARAMS_CODE = -2;

	protected CallbackContext callbackContext;

	public Activity getActivity() {
		return cordova.getActivity();
	}

	public void error(CallbackContext callbackContext, String action, Exception e) {
		AMPLogManager.error(Global.getStackTraceLog(action, e));

		// A null exception message leaves the message key out, since JSONObject.put with a null
		// value removes the key.
		sendErrorResponse(callbackContext, ERROR_CODE, e.getMessage());
	}

	public void sendInsuficientParams(CallbackContext callbackContext) {
		sendErrorResponse(callbackContext, INSUFFICIENT_PARAMS_CODE, "InsufficientParams");
	}

	public void sendErrorResponse(CallbackContext callbackContext, int code, String message) {
		try {
			// For example, code -2 yields {"code":-2,"message":"InsufficientParams"}.
			callbackContext.error(new JSONObject().put("code", code).put("message", message));
		} catch (JSONException e) {
			// If the JSON object cannot be built, the bare message is sent instead.
			callbackContext.error(message);
		}
	}
}
