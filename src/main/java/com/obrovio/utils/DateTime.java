/*
 * Formats the current time as day-first text and converts day-first text to a year-first form with
 * a T before the time, both with the US locale.
 */
package com.obrovio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {
	private static final String AMPLUS_FORMAT = "dd/MM/yyyy HH:mm:ss";
	private static final String NET_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static String getAMPlusDateTime() {
		return new SimpleDateFormat(AMPLUS_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * dd/MM/yyyy HH:mm:ss to the .NET format yyyy-MM-dd'T'HH:mm:ss.
	 */
	public static String getNETDateTime(String date) throws ParseException {
		// The input is parsed as dd/MM/yyyy HH:mm:ss and written back as year, month, day, T,
		// time. Text that does not parse throws ParseException.
		return new SimpleDateFormat(NET_FORMAT, Locale.US).format(new SimpleDateFormat(AMPLUS_FORMAT, Locale.US).parse(date));
	}
}
