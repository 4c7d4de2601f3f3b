/*
 * Reads one app version from JSON: display version, build version and instance identifier. The
 * first two keys also label the release update and notes requests.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class AppVersion {

	public static String JSON_DISPLAY_VERSION = "display_version";
	public static String JSON_BUILD_VERSION = "build_version";
	public static String JSON_INSTANCE_IDENTIFIER = "instance_identifier";

	public final String displayVersion;
	public final String buildVersion;
	public final String instanceIdentifier;

	public AppVersion(JSONObject json) {
		this.displayVersion = (String) json.get(JSON_DISPLAY_VERSION);
		this.buildVersion = (String) json.get(JSON_BUILD_VERSION);
		this.instanceIdentifier = (String) json.get(JSON_INSTANCE_IDENTIFIER);
	}
}
