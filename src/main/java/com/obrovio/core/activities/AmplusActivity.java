package com.obrovio.core.activities;

import android.os.Bundle;

import com.obrovio.core.Init;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova activity: the web front end at the launch URL of res/xml/config.xml.
 */
public class AmplusActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Init.initialize(this);

		loadUrl(launchUrl);
	}
}
