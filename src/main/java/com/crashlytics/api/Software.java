/*
 * Reads a software record from JSON: version, build number and URL, each cast to String, and null
 * when its key is missing.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Software {

	public static String JSON_VERSION = "version";
	public static String JSON_BUILD_NUMBER = "build_number";
	public static String JSON_URL = "url";

	public final String version;
	public final String buildNumber;
	public final String url;

	public Software(JSONObject json) {
		this.version = (String) json.get(JSON_VERSION);
		this.buildNumber = (String) json.get(JSON_BUILD_NUMBER);
		this.url = (String) json.get(JSON_URL);
	}
}
