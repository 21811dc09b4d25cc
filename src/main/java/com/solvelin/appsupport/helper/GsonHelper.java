/*
 * Converts objects to JSON text and back, using a new Gson instance for each call; a null input
 * string yields null.
 */
package com.solvelin.appsupport.helper;

import com.google.gson.Gson;

public class GsonHelper {
	public static String getJsonString(Object values) {
		Gson gson = new Gson();
		String s = gson.toJson(values);
		return s;
	}

	public static <T> T getObject(String s, Class<T> type) {
		if ( s != null ) {
			Gson gson = new Gson();
			return gson.fromJson(s, type);
		}
		return null;
	}
}
