/*
 * Wraps one shared Gson instance, so JSON is read into a given type and objects are written back
 * with the same settings.
 */
package com.obrovio.utils.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JsonHelper {
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public static Object fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static String toJson(Object object) {
		return gson.toJson(object);
	}
}
