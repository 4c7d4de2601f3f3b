/*
 * Builds the signed-in user from the session response, including the token that later user-scoped
 * requests send and the organizations listed with it.
 */
package com.crashlytics.api;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class User {

	public final String name;
	public final String email;
	public final String token;
	public final ArrayList<Organization> organizations = new ArrayList<Organization>();

	public User(JSONObject json) {
		this.name = (String) json.get(WebApi.JSON_USER_NAME);
		this.email = (String) json.get(WebApi.JSON_USER_EMAIL);
		this.token = (String) json.get(WebApi.JSON_SESSION_TOKEN);
		// The organizations array must be present: iterating a null cast result throws
		// NullPointerException.
		for (Object org : (JSONArray) json.get(WebApi.JSON_ORGS_ARRAY)) {
			organizations.add(new Organization((JSONObject) org));
		}
	}
}
