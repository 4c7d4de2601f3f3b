/*
 * Reads a device's model and OS version from JSON; a missing key leaves its field null.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class Device {

	public static String JSON_MODEL = "model";
	public static String JSON_OS_VERSION = "os_version";

	public final String model;
	public final String osVersion;

	public Device(JSONObject json) {
		this.model = (String) json.get(JSON_MODEL);
		this.osVersion = (String) json.get(JSON_OS_VERSION);
	}
}
