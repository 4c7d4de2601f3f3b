/*
 * Builds an organization from a JSON object using the WebApi key constants; its apiKey and
 * buildSecret feed the header-authorised calls in WebApiImpl.
 */
package com.crashlytics.api;

import java.util.Map;

import org.json.simple.JSONObject;

public class Organization {

	public final String id;
	public final String alias;
	public final String name;
	public final String apiKey;
	public final String buildSecret;
	public final Map<String, Long> appsCounts;

	/**
	 * The apps-count map is cast without a check, so its values are only assumed to be Long, which
	 * json-simple yields for integers.
	 */
	@SuppressWarnings("unchecked")
	public Organization(JSONObject json) {
		this.id = (String) json.get(WebApi.JSON_ORG_ID);
		this.alias = (String) json.get(WebApi.JSON_ORG_ALIAS);
		this.name = (String) json.get(WebApi.JSON_ORG_NAME);
		this.apiKey = (String) json.get(WebApi.JSON_ORG_API_KEY);
		this.buildSecret = (String) json.get(WebApi.JSON_ORG_BUILD_SECRET);
		this.appsCounts = (Map<String, Long>) json.get(WebApi.JSON_ORG_APPS_COUNTS);
	}
}
