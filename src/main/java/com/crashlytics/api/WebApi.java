/*
 * Declares a client of the crash-reporting web service. It covers signing in by email and password
 * or by token, listing organizations, apps and issues, uploading and downloading files, and
 * fetching SDK and integration packages. It also manages distributions, testers and release notes.
 * The JSON key constants give implementations one shared set of names for reading and writing
 * request and response bodies. Async variants report through ApiCallback instead of returning or
 * throwing, and ApiCallbackAdapter lets a caller override only the callbacks it cares about.
 */
package com.crashlytics.api;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Tester;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public interface WebApi {

	public static final String JSON_USER_EMAIL = "email";

	/**
	 * Same key as JSON_ORG_NAME; which one applies depends only on whether a user or an
	 * organization object is being read.
	 */
	public static final String JSON_USER_NAME = "name";

	public static final String JSON_USER_PASSWORD = "password";

	public static final String JSON_SESSION_TOKEN = "token";

	public static final String JSON_ORGS_ARRAY = "organizations";

	public static final String JSON_ORG_ID = "id";

	public static final String JSON_ORG_ALIAS = "alias";

	public static final String JSON_ORG_APPS_COUNTS = "apps_counts";

	public static final String JSON_ORG_NAME = "name";

	public static final String JSON_ORG_API_KEY = "api_key";

	public static final String JSON_ORG_BUILD_SECRET = "build_secret";

	/**
	 * Same value as PLATFORM_ANDROID further down.
	 */
	public static final String JSON_PLATFORM_ANDROID = "android";

	public static final String DEFAULT_BASE_API_URL = "https://api.crashlytics.com";

	public static final String URL_SIGNUP = "http://www.crashlytics.com";

	public static final String URL_FORGOT_PW = "http://www.crashlytics.com/accounts/password/new";

	public static final String URL_SECURITY = "http://crash.io/LKHyRj";

	public static final String MIME_TYPE_ZIP = "application/zip";

	public static final String MIME_TYPE_JSON = "application/json";

	public static final String PLATFORM_ANDROID = "android";

	void logout();

	User authenticateUser(String email, String password) throws IOException;

	/**
	 * Non-blocking counterpart of authenticateUser: success goes to callback.onAuthenticated and
	 * failure to onAuthenticateException, not to a return value or a thrown exception.
	 */
	void asyncAuthenticate(String email, String password, ApiCallback callback);

	User authenticateWithToken(String token) throws IOException;

	/**
	 * Like asyncAuthenticate, this reports through the callback rather than throwing IOException.
	 */
	void asyncAuthenticateWithToken(String token, ApiCallback callback);

	List<Organization> getOrgs(boolean nocache) throws IOException, AuthenticationException;

	/**
	 * Takes only a callback, so both results and failures reach the caller through ApiCallback
	 * methods.
	 */
	void fetchApps(ApiCallback callback);

	List<App> getApps(Organization org, boolean nocache) throws IOException, AuthenticationException;

	/**
	 * Overload without an Organization, so the caller does not pick one.
	 */
	List<App> getApps(boolean nocache) throws IOException, AuthenticationException;

	List<Issue> getIssues(App app, boolean nocache) throws IOException, AuthenticationException;

	/**
	 * Success is a boolean rather than the response body; multiPartParams supplies extra form
	 * fields sent with the file.
	 */
	boolean sendFile(URL url, File file, String token, String secret, Map<String, String> multiPartParams) throws IOException;

	boolean downloadFile(URL url, File destinationFile) throws IOException;

	Software getSoftwareIntegration(Organization org, String version, String buildNumber, String appId) throws IOException;

	/**
	 * Each Organization overload has a raw-API-key twin, so a caller holding only the key can
	 * reach the same call.
	 */
	Software getSoftwareIntegration(String apiKey, String version, String buildNumber, String appId) throws IOException;

	Software getAndroidSDK(Organization org, String androidAppId) throws IOException;

	Software getAndroidSDK(String apiKey, String androidAppId) throws IOException;

	String getBaseApiUrl();

	User getCurrentUser();

	void setUserAgent(String userAgent);

	void setClientType(String clientType);

	void setClientVersion(String clientVersion);

	/**
	 * Authenticated by apiKey plus buildSecret rather than a user session; the release is
	 * described by AppRelease and the rest by DistributionData.
	 */
	boolean createDistribution(String apiKey, String buildSecret, AppRelease appData, DistributionData distData)
			throws AuthenticationException, IOException;

	/**
	 * Unlike its neighbours, this returns the raw response JSON, leaving parsing to the caller.
	 */
	public JSONObject inviteTester(String apiKey, String buildSecret, String email, String name) throws AuthenticationException, IOException;

	/**
	 * A release is identified by displayVersion, buildVersion and instanceIdentifier together;
	 * testers and groups must be concrete ArrayLists.
	 */
	boolean updateRelease(String apiKey, String buildSecret, String displayVersion, String buildVersion,
			String instanceIdentifier, ArrayList<String> testers, ArrayList<String> groups)
			throws AuthenticationException, IOException;

	List<AppVersion> getAppVersions(String apiKey, String groupAlias) throws AuthenticationException, IOException;

	/**
	 * Declares only IOException, unlike the other distribution calls that also declare
	 * AuthenticationException.
	 */
	List<Tester> getTesters(String apiKey, App app) throws IOException;

	public ReleaseNotes getReleaseNotes(String apiKey, String appInstanceIdentifier, String buildSecret, String displayVersion, String buildVersion) throws AuthenticationException, IOException;

	public boolean setReleaseNotes(String apiKey, String appInstanceIdentifier, String buildSecret, String displayVersion, String buildVersion, ReleaseNotes releaseNotes) throws AuthenticationException, IOException;

	/**
	 * Every method has an empty body, so a subclass overrides just the events it needs.
	 */
	static class ApiCallbackAdapter implements ApiCallback {
		@Override
		public void onAuthenticated(WebApi api, User user) { }

		@Override
		public void onRetrievedOrganizations(WebApi api,
											List<Organization> organizations) { }

		@Override
		public void onRetrievedApps(WebApi api, List<App> apps) { }

		@Override
		public void onAuthenticateException(WebApi api, Exception e) { }

		@Override
		public void onOrganizationException(WebApi api, Exception e) { }

		@Override
		public void onAppException(WebApi api, Exception e) { }
	}

	/**
	 * Success and exception callbacks come in pairs for authentication, organizations and apps;
	 * each receives the WebApi that fired it, so one callback can serve several clients.
	 */
	public interface ApiCallback {
		void onAuthenticated(WebApi api, User user);

		void onAuthenticateException(WebApi api, Exception e);

		void onRetrievedOrganizations(WebApi api,
									List<Organization> organizations);

		void onOrganizationException(WebApi api, Exception e);

		void onRetrievedApps(WebApi api, List<App> apps);

		void onAppException(WebApi api, Exception e);
	}

	/**
	 * Only one constant is defined.
	 */
	enum AppStatus {
		CONFIGURED
	}
}
