/*
 * Reads one issue record from a parsed JSON object, using the key constants declared here; a
 * missing key leaves its field null.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class Issue {

	public static String JSON_ID = "id";
	public static String JSON_TITLE = "title";
	public static String JSON_SUBTITLE = "subtitle";
	public static String JSON_CRASHES_COUNT = "crashes_count";

	public final String id;
	public final String title;
	public final String subtitle;
	/**
	 * This is a Long because json-simple parses integral JSON numbers as Long, so the cast in the
	 * constructor matches.
	 */
	public final Long crashesCount;

	public Issue(JSONObject json) {
		this.id = (String) json.get(JSON_ID);
		this.title = (String) json.get(JSON_TITLE);
		this.subtitle = (String) json.get(JSON_SUBTITLE);
		this.crashesCount = (Long) json.get(JSON_CRASHES_COUNT);
	}
}
