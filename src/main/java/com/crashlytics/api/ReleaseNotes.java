/*
 * Wraps a release-notes string, built directly or from the notes key of a JSON object.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

public class ReleaseNotes {

	public static String JSON_NOTES = "notes";

	public final String notes;

	public ReleaseNotes(String notes) {
		this.notes = notes;
	}

	public ReleaseNotes(JSONObject json) {
		this((String) json.get(JSON_NOTES));
	}
}
