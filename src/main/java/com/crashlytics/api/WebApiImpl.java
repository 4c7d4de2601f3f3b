/*
 * Implements the web API over HttpURLConnection and json-simple. Signing in stores a User, and its
 * token authorises the user-scoped list requests. Organizations, apps per organization id and
 * issues per App are cached until logout or until a caller passes nocache. Most requests go
 * through open, which sets the client headers plus the per-call header pairs, and then send, which
 * writes the JSON body and turns 401 into AuthenticationException. call then maps 204 to null,
 * rejects other non-2xx codes and parses the response JSON. Uploads build their own multipart body
 * in sendFile. The async methods run the blocking calls on new threads and report to a callback.
 */
package com.crashlytics.api;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Tester;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WebApiImpl implements WebApi {

	/**
	 * The token header goes on user-scoped calls; the API key and build-secret headers authorise
	 * app-level calls instead.
	 */
	private static final String HEADER_TOKEN = "X-Developer-Token";

	private static final String HEADER_API_KEY = "X-Api-Key";

	private static final String HEADER_BUILD_SECRET = "X-Build-Secret";

	/**
	 * Prefix of every request URL; the paths appended to it all begin with a slash.
	 */
	private final String _baseApiUrl;

	/**
	 * The three client fields are sent on every request by open, and setHeaders omits any that are
	 * still null.
	 */
	private String _userAgent;

	private String _clientType;

	private String _clientVersion;

	/**
	 * Set by signIn and cleared by logout; userList reads its token for each user-scoped request.
	 */
	private User _currentUser;

	/**
	 * Stays null until getOrgs first runs, and again after logout.
	 */
	private List<Organization> _orgs;

	/**
	 * Keyed by organization id, so two Organization objects with the same id share one cached app
	 * list.
	 */
	private final Map<String, List<App>> _apps = new HashMap<String, List<App>>();

	/**
	 * Keyed by App instances, so cache hits follow App's equals and hashCode.
	 */
	private final Map<App, List<Issue>> _issues = new HashMap<App, List<Issue>>();

	public WebApiImpl(String baseApiUrl) {
		_baseApiUrl = baseApiUrl;
	}

	@Override
	public synchronized void logout() {
		_currentUser = null;
		_orgs = null;
		_apps.clear();
		_issues.clear();
	}

	@Override
	public synchronized User authenticateUser(String email, String password) throws IOException {
		JSONObject body = new JSONObject();
		body.put(JSON_USER_EMAIL, email);
		body.put(JSON_USER_PASSWORD, password);
		return signIn((JSONObject) call("POST", "/session", body));
	}

	@Override
	public void asyncAuthenticate(String email, String password, ApiCallback callback) {
		// A null token makes the worker thread take the password path.
		authenticateInBackground(email, password, null, callback);
	}

	@Override
	public synchronized User authenticateWithToken(String token) throws IOException {
		// Reuses a stored session token: GET /session with the token header, and the reply
		// replaces the current user.
		return signIn((JSONObject) call("GET", "/session", null, HEADER_TOKEN, token));
	}

	@Override
	public void asyncAuthenticateWithToken(String token, ApiCallback callback) {
		authenticateInBackground(null, null, token, callback);
	}

	/**
	 * Both callers are synchronized, so _currentUser is replaced under the instance lock.
	 */
	private User signIn(JSONObject json) {
		_currentUser = new User(json);
		return _currentUser;
	}

	/**
	 * Each call starts a new thread, and the callback runs on that thread rather than the
	 * caller's. A non-null token selects the token path, otherwise email and password are used.
	 * Any exception, checked or not, goes to onAuthenticateException.
	 */
	private void authenticateInBackground(final String email, final String password, final String token,
			final ApiCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onAuthenticated(WebApiImpl.this,
							token == null ? authenticateUser(email, password) : authenticateWithToken(token));
				} catch (Exception e) {
					callback.onAuthenticateException(WebApiImpl.this, e);
				}
			}
		}).start();
	}

	@Override
	public synchronized List<Organization> getOrgs(boolean nocache) throws IOException, AuthenticationException {
		// A refresh builds a new list and swaps it in whole, so a list handed out earlier is never
		// changed by a later refresh.
		if (nocache || _orgs == null) {
			List<Organization> orgs = new ArrayList<Organization>();
			for (Object org : userList("/organizations")) {
				orgs.add(new Organization((JSONObject) org));
			}
			_orgs = orgs;
		}
		return _orgs;
	}

	@Override
	public void fetchApps(final ApiCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onRetrievedOrganizations(WebApiImpl.this, getOrgs(true));
				} catch (Exception e) {
					callback.onOrganizationException(WebApiImpl.this, e);
					return;
				}
				try {
					// Here getOrgs(false) returns the list that was just refreshed above.
					callback.onRetrievedApps(WebApiImpl.this, getApps(false));
				} catch (Exception e) {
					callback.onAppException(WebApiImpl.this, e);
				}
			}
		}).start();
	}

	@Override
	public synchronized List<App> getApps(Organization org, boolean nocache) throws IOException, AuthenticationException {
		// Fetches and caches the org's apps on a miss or when nocache is set.
		if (nocache || !_apps.containsKey(org.id)) {
			List<App> apps = new ArrayList<App>();
			for (Object app : userList("/organizations/" + org.id + "/apps")) {
				apps.add(new App((JSONObject) app, org));
			}
			_apps.put(org.id, apps);
		}
		return _apps.get(org.id);
	}

	@Override
	public synchronized List<App> getApps(boolean nocache) throws IOException, AuthenticationException {
		List<App> apps = new ArrayList<App>();
		for (Organization org : getOrgs(nocache)) {
			apps.addAll(getApps(org, nocache));
		}
		return apps;
	}

	@Override
	public synchronized List<Issue> getIssues(App app, boolean nocache) throws IOException, AuthenticationException {
		// The request path uses the app's organization id and app id, and the result is cached per
		// App.
		if (nocache || !_issues.containsKey(app)) {
			List<Issue> issues = new ArrayList<Issue>();
			for (Object issue : userList("/organizations/" + app.getOrganization().id + "/apps/" + app.getId() + "/issues")) {
				issues.add(new Issue((JSONObject) issue));
			}
			_issues.put(app, issues);
		}
		return _issues.get(app);
	}

	private JSONArray userList(String path) throws IOException {
		// With no user signed in the token value is null, so setHeaders leaves the header out.
		return (JSONArray) call("GET", path, null, HEADER_TOKEN, _currentUser == null ? null : _currentUser.token);
	}

	@Override
	public boolean sendFile(URL url, File file, String token, String secret, Map<String, String> multiPartParams)
			throws IOException {
		// A random UUID serves as the multipart boundary.
		String boundary = UUID.randomUUID().toString();
		// This path skips send, so a 401 response yields false instead of an
		// AuthenticationException.
		HttpURLConnection conn = open("POST", url, HEADER_API_KEY, token, HEADER_BUILD_SECRET, secret);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder fields = new StringBuilder();
		// Each parameter becomes its own form-data part ahead of the file part; a null value is
		// written as the text null by string concatenation.
		for (Map.Entry<String, String> param : multiPartParams.entrySet()) {
			fields.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
					+ "\"\r\n\r\n" + param.getValue() + "\r\n");
		}
		fields.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: " + MIME_TYPE_ZIP + "\r\n\r\n");
		// All headers must be set before the output stream is opened. Files.copy then streams the
		// APK without holding it in memory.
		OutputStream out = conn.getOutputStream();
		try {
			out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
			Files.copy(file.toPath(), out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		// Integer division by 100 picks the status class: 201 gives 2, so true, while 302 gives 3,
		// so false.
		return conn.getResponseCode() / 100 == 2;
	}

	@Override
	public boolean downloadFile(URL url, File destinationFile) throws IOException {
		HttpURLConnection conn = open("GET", url);
		if (conn.getResponseCode() / 100 != 2) {
			return false;
		}
		InputStream in = conn.getInputStream();
		try {
			Files.copy(in, destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		return true;
	}

	@Override
	public Software getSoftwareIntegration(Organization org, String version, String buildNumber, String appId)
			throws IOException {
		return getSoftwareIntegration(org.apiKey, version, buildNumber, appId);
	}

	@Override
	public Software getSoftwareIntegration(String apiKey, String version, String buildNumber, String appId)
			throws IOException {
		JSONObject json = (JSONObject) call("GET", "/software/" + appId + query("version", version, "build_number", buildNumber),
				null, HEADER_API_KEY, apiKey);
		return json == null ? null : new Software(json);
	}

	@Override
	public Software getAndroidSDK(Organization org, String androidAppId) throws IOException {
		return getAndroidSDK(org.apiKey, androidAppId);
	}

	@Override
	public Software getAndroidSDK(String apiKey, String androidAppId) throws IOException {
		return new Software((JSONObject) call("GET", "/software/android-sdk" + query("app_id", androidAppId), null,
				HEADER_API_KEY, apiKey));
	}

	@Override
	public String getBaseApiUrl() {
		return _baseApiUrl;
	}

	@Override
	public User getCurrentUser() {
		return _currentUser;
	}

	@Override
	public void setUserAgent(String userAgent) {
		_userAgent = userAgent;
	}

	@Override
	public void setClientType(String clientType) {
		_clientType = clientType;
	}

	@Override
	public void setClientVersion(String clientVersion) {
		_clientVersion = clientVersion;
	}

	@Override
	public boolean createDistribution(String apiKey, String buildSecret, AppRelease appData, DistributionData distData)
			throws AuthenticationException, IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_name", appData.appName);
		params.put("package_name", appData.packageName);
		params.put("instance_identifier", appData.instanceIdentifier);
		params.put("display_version", appData.displayVersion);
		params.put("build_version", appData.buildVersion);
		params.put("release_notes", distData.releaseNotes);
		params.put("emails", String.join(",", distData.emails));
		params.put("group_aliases", String.join(",", distData.groupAliases));
		return sendFile(new URL(_baseApiUrl + "/distributions"), distData.apkFile, apiKey, buildSecret, params);
	}

	@Override
	public JSONObject inviteTester(String apiKey, String buildSecret, String email, String name)
			throws AuthenticationException, IOException {
		JSONObject body = new JSONObject();
		body.put(Tester.JSON_EMAIL, email);
		body.put(Tester.JSON_NAME, name);
		return (JSONObject) call("POST", "/testers", body, HEADER_API_KEY, apiKey, HEADER_BUILD_SECRET, buildSecret);
	}

	@Override
	public boolean updateRelease(String apiKey, String buildSecret, String displayVersion, String buildVersion,
			String instanceIdentifier, ArrayList<String> testers, ArrayList<String> groups)
			throws AuthenticationException, IOException {
		JSONObject body = new JSONObject();
		body.put(AppVersion.JSON_DISPLAY_VERSION, displayVersion);
		body.put(AppVersion.JSON_BUILD_VERSION, buildVersion);
		body.put("testers", testers);
		body.put("groups", groups);
		return send(open("PUT", new URL(_baseApiUrl + "/releases/" + instanceIdentifier),
				HEADER_API_KEY, apiKey, HEADER_BUILD_SECRET, buildSecret), body) / 100 == 2;
	}

	@Override
	public List<AppVersion> getAppVersions(String apiKey, String groupAlias) throws AuthenticationException, IOException {
		List<AppVersion> versions = new ArrayList<AppVersion>();
		// The group alias goes into the path unencoded.
		for (Object version : (JSONArray) call("GET", "/groups/" + groupAlias + "/versions", null, HEADER_API_KEY, apiKey)) {
			versions.add(new AppVersion((JSONObject) version));
		}
		return versions;
	}

	@Override
	public List<Tester> getTesters(String apiKey, App app) throws IOException {
		List<Tester> testers = new ArrayList<Tester>();
		// The path uses the app's display bundle id, not its numeric id.
		for (Object tester : (JSONArray) call("GET", "/apps/" + app.getBundleIdForDisplay() + "/testers", null,
				HEADER_API_KEY, apiKey)) {
			testers.add(new Tester((JSONObject) tester));
		}
		return testers;
	}

	@Override
	public ReleaseNotes getReleaseNotes(String apiKey, String appInstanceIdentifier, String buildSecret,
			String displayVersion, String buildVersion) throws AuthenticationException, IOException {
		return new ReleaseNotes((JSONObject) call("GET", notesPath(appInstanceIdentifier, displayVersion, buildVersion),
				null, HEADER_API_KEY, apiKey, HEADER_BUILD_SECRET, buildSecret));
	}

	@Override
	public boolean setReleaseNotes(String apiKey, String appInstanceIdentifier, String buildSecret,
			String displayVersion, String buildVersion, ReleaseNotes releaseNotes) throws AuthenticationException, IOException {
		JSONObject body = new JSONObject();
		body.put(ReleaseNotes.JSON_NOTES, releaseNotes.notes);
		// A PUT with a notes body; 401 throws, and any other non-2xx status returns false.
		return send(open("PUT", new URL(_baseApiUrl + notesPath(appInstanceIdentifier, displayVersion, buildVersion)),
				HEADER_API_KEY, apiKey, HEADER_BUILD_SECRET, buildSecret), body) / 100 == 2;
	}

	/**
	 * For ("abc", "1.0", "7") this gives /releases/abc/notes?display_version=1.0&build_version=7.
	 */
	private static String notesPath(String instanceIdentifier, String displayVersion, String buildVersion) {
		return "/releases/" + instanceIdentifier + "/notes"
				+ query(AppVersion.JSON_DISPLAY_VERSION, displayVersion, AppVersion.JSON_BUILD_VERSION, buildVersion);
	}

	/**
	 * Takes name and value pairs: the first pair gets "?" and later ones "&". Only values are
	 * URL-encoded, so ("app_id", "a b") gives "?app_id=a+b", and no arguments give "". An odd
	 * argument count throws ArrayIndexOutOfBoundsException, and a null value makes URLEncoder
	 * throw.
	 */
	private static String query(String... params) {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append("=")
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return query.toString();
	}

	/**
	 * openConnection does not connect yet, so headers can still be added. The per-call headers are
	 * set after the client headers, so a repeated name takes the per-call value.
	 */
	private HttpURLConnection open(String method, URL url, String... headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		setHeaders(conn, "User-Agent", _userAgent, "X-Client-Type", _clientType, "X-Client-Version", _clientVersion);
		setHeaders(conn, headers);
		return conn;
	}

	/**
	 * The array holds name and value pairs, and a null value skips its header, so unauthenticated
	 * calls simply omit it.
	 */
	private static void setHeaders(HttpURLConnection conn, String... headers) {
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i + 1] != null) {
				conn.setRequestProperty(headers[i], headers[i + 1]);
			}
		}
	}

	/**
	 * getResponseCode sends the request and waits for the reply. Only 401 becomes an exception
	 * here, and every other code goes back to the caller to judge.
	 */
	private static int send(HttpURLConnection conn, JSONObject body) throws IOException {
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", MIME_TYPE_JSON);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		}
		int code = conn.getResponseCode();
		if (code == 401) {
			throw new AuthenticationException(conn.getRequestMethod() + " " + conn.getURL() + " was refused");
		}
		return code;
	}

	/**
	 * A 204 yields null, so callers that cast and iterate the result need content. Other non-2xx
	 * codes raise an IOException naming the method, path and code, and a malformed body is wrapped
	 * in IOException.
	 */
	private Object call(String method, String path, JSONObject body, String... headers) throws IOException {
		HttpURLConnection conn = open(method, new URL(_baseApiUrl + path), headers);
		int code = send(conn, body);
		if (code == 204) {
			return null;
		}
		if (code / 100 != 2) {
			throw new IOException(method + " " + path + " failed: HTTP " + code);
		}
		Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
		try {
			return new JSONParser().parse(in);
		} catch (ParseException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
