package com.obrovio.core.util;

import android.content.Context;
import android.os.Vibrator;

public class DeviceUtil {
	/**
	 * Vibrates the pattern of alternating off/on times, repeated from index repeat (-1: once).
	 */
	public static void vibrate(Context context, long[] pattern, int repeat) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, repeat);
	}
}
