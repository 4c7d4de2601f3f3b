/*
 * Parses one tester entry of a JSON response into an immutable record, reading each field by the
 * key constants and turning the devices array into Device objects. The events entry is
 * deliberately not read.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Tester {

	public static String JSON_EMAIL_STATUS = "email_status";
	public static String JSON_INVITATION_ID = "invitation_id";
	public static String JSON_EMAIL = "email";
	public static String JSON_ID = "id";
	public static String JSON_NAME = "name";
	public static String JSON_DEVICES = "devices";
	public static String JSON_EVENTS = "events";

	// events are not parsed

	public final String emailStatus;
	public final Long invitationId;
	public final String email;
	public final Long id;
	public final String name;
	public final ArrayList<Device> devices;

	public Tester(String emailStatus, Long invitationId, String email, Long id, String name, ArrayList<Device> devices) {

		this.emailStatus = emailStatus;
		this.invitationId = invitationId;
		this.email = email;
		this.id = id;
		this.name = name;
		this.devices = devices;
	}

	/**
	 * json-simple yields Long for integers and String for text; a missing key gives a null field,
	 * while a value of another type throws ClassCastException.
	 */
	public Tester(JSONObject json) {
		this(	(String) json.get(Tester.JSON_EMAIL_STATUS),
				(Long) json.get(Tester.JSON_INVITATION_ID),
				(String) json.get(Tester.JSON_EMAIL),
				(Long) json.get(Tester.JSON_ID),
				(String) json.get(Tester.JSON_NAME),
				parseDevices((JSONArray) json.get(Tester.JSON_DEVICES)));
	}

	/**
	 * A missing devices array gives an empty list rather than null, so callers can iterate devices
	 * directly; every element must be a JSON object.
	 */
	private static ArrayList<Device> parseDevices(JSONArray array) {
		ArrayList<Device> devices = new ArrayList<Device>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				devices.add(new Device((JSONObject) array.get(i)));
			}
		}
		return devices;
	}

}
