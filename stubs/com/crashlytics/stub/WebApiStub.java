/*
 * A stand-in for the Crashlytics web API server, which can't be had here. It serves the protocol
 * that WebApiImpl speaks, on the JDK's HttpServer, with its state in memory, seeded from seed.json.
 */
package com.crashlytics.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class WebApiStub implements HttpHandler {

	private static class Failure extends RuntimeException {
		final int code;

		Failure(int code) {
			this.code = code;
		}
	}

	private final JSONArray _users;

	private final JSONArray _orgs;

	private final JSONArray _software;

	private final Map<String, JSONObject> _sessions = new HashMap<String, JSONObject>();

	private final List<JSONObject> _releases = new ArrayList<JSONObject>();

	private final Map<String, byte[]> _files = new HashMap<String, byte[]>();

	private long _nextTesterId = 1000;

	private int _status;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new WebApiStub());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Web API stub on http://localhost:" + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	private WebApiStub() throws IOException {
		JSONObject seed = (JSONObject) parse(WebApiStub.class.getResourceAsStream("seed.json"));
		_users = (JSONArray) seed.get("users");
		_orgs = (JSONArray) seed.get("organizations");
		_software = (JSONArray) seed.get("software");
		for (Object software : _software) {
			_files.put(downloadPath((JSONObject) software), ((String) ((JSONObject) software).get("content")).getBytes(UTF_8));
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Headers headers = ex.getRequestHeaders();
		String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
		System.out.println(route + " " + headers.getFirst("User-Agent") + " " + headers.getFirst("X-Client-Type") + " "
				+ headers.getFirst("X-Client-Version"));
		byte[] body = new byte[0];
		try {
			_status = 200;
			Object answer = answer(ex, route, ex.getRequestURI().getPath().split("/"));
			if (answer == null) {
				_status = 204;
			} else {
				body = answer instanceof byte[] ? (byte[]) answer : JSONValue.toJSONString(answer).getBytes(UTF_8);
			}
		} catch (Failure f) {
			_status = f.code;
		}
		ex.sendResponseHeaders(_status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Object answer(HttpExchange ex, String route, String[] p) throws IOException {
		Headers headers = ex.getRequestHeaders();
		if (route.equals("POST /session")) {
			JSONObject login = (JSONObject) parse(ex.getRequestBody());
			for (Object user : _users) {
				if (((JSONObject) user).get("email").equals(login.get("email"))
						&& ((JSONObject) user).get("password").equals(login.get("password"))) {
					String token = UUID.randomUUID().toString();
					_sessions.put(token, (JSONObject) user);
					return userJson((JSONObject) user, token);
				}
			}
			throw new Failure(401);
		}
		if (route.equals("GET /session")) {
			return userJson(sessionUser(headers), headers.getFirst("X-Developer-Token"));
		}
		if (route.equals("GET /organizations")) {
			return userJson(sessionUser(headers), null).get("organizations");
		}
		if (route.matches("GET /organizations/[^/]+/apps")) {
			JSONArray apps = new JSONArray();
			for (Object app : apps(userOrg(headers, p[2]))) {
				JSONObject json = copy((JSONObject) app, "id", "name", "bundle_identifier", "platform", "status",
						"impacted_devices_count", "unresolved_issues_count");
				json.put("icon_url", "/icons/" + json.get("id") + ".png");
				apps.add(json);
			}
			return apps;
		}
		if (route.matches("GET /organizations/[^/]+/apps/[^/]+/issues")) {
			return find(apps(userOrg(headers, p[2])), "id", p[4]).get("issues");
		}
		if (route.matches("GET /icons/[^/]+\\.png")) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
			return png.toByteArray();
		}
		if (route.startsWith("GET /downloads/")) {
			return found(_files.get(ex.getRequestURI().getPath()));
		}
		if (route.matches("GET /software/[^/]+")) {
			keyOrg(headers, false);
			String buildNumber = query(ex).get("build_number");
			JSONObject newest = null;
			for (Object entry : _software) {
				JSONObject software = (JSONObject) entry;
				long build = Long.parseLong((String) software.get("build_number"));
				if (software.get("id").equals(p[2]) && build > (buildNumber == null ? -1 : Long.parseLong(buildNumber))
						&& (newest == null || build > Long.parseLong((String) newest.get("build_number")))) {
					newest = software;
				}
			}
			if (newest == null) {
				return null;
			}
			JSONObject json = copy(newest, "version", "build_number");
			json.put("url", "http://" + headers.getFirst("Host") + downloadPath(newest));
			return json;
		}
		if (route.equals("POST /distributions")) {
			JSONObject org = keyOrg(headers, true);
			Map<String, String> fields = new HashMap<String, String>();
			Map<String, byte[]> parts = multipart(ex);
			for (Map.Entry<String, byte[]> part : parts.entrySet()) {
				fields.put(part.getKey(), new String(part.getValue(), UTF_8));
			}
			find(apps(org), "bundle_identifier", fields.get("package_name"));
			JSONObject release = copy(new JSONObject(fields), "package_name", "instance_identifier", "display_version",
					"build_version");
			release.put("api_key", org.get("api_key"));
			release.put("notes", fields.get("release_notes"));
			release.put("testers", split(fields.get("emails")));
			release.put("groups", split(fields.get("group_aliases")));
			_releases.add(release);
			_files.put("/downloads/" + fields.get("instance_identifier") + ".apk", parts.get("file"));
			_status = 201;
			return versionJson(release);
		}
		if (route.equals("POST /testers")) {
			JSONObject org = keyOrg(headers, true);
			JSONObject invitation = (JSONObject) parse(ex.getRequestBody());
			int known = testers(org).size();
			JSONObject tester = tester(org, (String) invitation.get("email"), (String) invitation.get("name"));
			if (testers(org).size() > known) {
				_status = 201;
			}
			return tester;
		}
		if (route.matches("PUT /releases/[^/]+")) {
			JSONObject update = (JSONObject) parse(ex.getRequestBody());
			JSONObject release = release(keyOrg(headers, true), p[2], (String) update.get("display_version"),
					(String) update.get("build_version"));
			((JSONArray) release.get("testers")).addAll((JSONArray) update.get("testers"));
			((JSONArray) release.get("groups")).addAll((JSONArray) update.get("groups"));
			return versionJson(release);
		}
		if (route.matches("GET /groups/[^/]+/versions")) {
			JSONObject org = keyOrg(headers, false);
			JSONArray versions = new JSONArray();
			for (JSONObject release : _releases) {
				if (release.get("api_key").equals(org.get("api_key")) && ((JSONArray) release.get("groups")).contains(p[2])) {
					versions.add(versionJson(release));
				}
			}
			return versions;
		}
		if (route.matches("GET /apps/[^/]+/testers")) {
			JSONObject org = keyOrg(headers, false);
			find(apps(org), "bundle_identifier", p[2]);
			Set<String> emails = new LinkedHashSet<String>();
			for (JSONObject release : _releases) {
				if (release.get("api_key").equals(org.get("api_key")) && release.get("package_name").equals(p[2])) {
					emails.addAll((JSONArray) release.get("testers"));
					for (Object group : (JSONArray) org.get("groups")) {
						if (((JSONArray) release.get("groups")).contains(((JSONObject) group).get("alias"))) {
							emails.addAll((JSONArray) ((JSONObject) group).get("emails"));
						}
					}
				}
			}
			JSONArray testers = new JSONArray();
			for (String email : emails) {
				testers.add(tester(org, email, null));
			}
			return testers;
		}
		if (route.matches("(GET|PUT) /releases/[^/]+/notes")) {
			Map<String, String> query = query(ex);
			JSONObject release = release(keyOrg(headers, true), p[2], query.get("display_version"), query.get("build_version"));
			if (route.startsWith("PUT")) {
				release.put("notes", ((JSONObject) parse(ex.getRequestBody())).get("notes"));
			}
			return copy(release, "notes");
		}
		throw new Failure(404);
	}

	private static Object parse(InputStream in) throws IOException {
		try {
			return new JSONParser().parse(new InputStreamReader(in, UTF_8));
		} catch (ParseException e) {
			throw new Failure(400);
		}
	}

	private static <T> T found(T thing) {
		if (thing == null) {
			throw new Failure(404);
		}
		return thing;
	}

	private static JSONObject find(JSONArray list, String key, Object value) {
		for (Object item : list) {
			if (((JSONObject) item).get(key).equals(value)) {
				return (JSONObject) item;
			}
		}
		throw new Failure(404);
	}

	private static JSONObject copy(JSONObject source, String... keys) {
		JSONObject copy = new JSONObject();
		for (String key : keys) {
			copy.put(key, source.get(key));
		}
		return copy;
	}

	private static JSONArray apps(JSONObject org) {
		return (JSONArray) org.get("apps");
	}

	private static JSONArray testers(JSONObject org) {
		return (JSONArray) org.get("testers");
	}

	private static String downloadPath(JSONObject software) {
		return "/downloads/" + software.get("id") + "-" + software.get("version");
	}

	private static JSONArray split(String list) {
		JSONArray items = new JSONArray();
		for (String item : list.split(",")) {
			if (!item.isEmpty()) {
				items.add(item);
			}
		}
		return items;
	}

	private JSONObject userJson(JSONObject user, String token) {
		JSONObject json = copy(user, "email", "name");
		json.put("token", token);
		JSONArray orgs = new JSONArray();
		for (Object id : (JSONArray) user.get("organizations")) {
			JSONObject org = find(_orgs, "id", id);
			JSONObject counts = new JSONObject();
			for (Object app : apps(org)) {
				Object platform = ((JSONObject) app).get("platform");
				counts.put(platform, counts.containsKey(platform) ? (Long) counts.get(platform) + 1 : 1L);
			}
			JSONObject orgJson = copy(org, "id", "alias", "name", "api_key", "build_secret");
			orgJson.put("apps_counts", counts);
			orgs.add(orgJson);
		}
		json.put("organizations", orgs);
		return json;
	}

	private static JSONObject versionJson(JSONObject release) {
		return copy(release, "display_version", "build_version", "instance_identifier");
	}

	private JSONObject sessionUser(Headers headers) {
		JSONObject user = _sessions.get(headers.getFirst("X-Developer-Token"));
		if (user == null) {
			throw new Failure(401);
		}
		return user;
	}

	private JSONObject userOrg(Headers headers, String orgId) {
		if (!((JSONArray) sessionUser(headers).get("organizations")).contains(orgId)) {
			throw new Failure(404);
		}
		return find(_orgs, "id", orgId);
	}

	private JSONObject keyOrg(Headers headers, boolean needsSecret) {
		for (Object org : _orgs) {
			if (((JSONObject) org).get("api_key").equals(headers.getFirst("X-Api-Key"))
					&& (!needsSecret || ((JSONObject) org).get("build_secret").equals(headers.getFirst("X-Build-Secret")))) {
				return (JSONObject) org;
			}
		}
		throw new Failure(401);
	}

	private JSONObject release(JSONObject org, String instanceIdentifier, String displayVersion, String buildVersion) {
		for (JSONObject release : _releases) {
			if (release.get("api_key").equals(org.get("api_key"))
					&& release.get("instance_identifier").equals(instanceIdentifier)
					&& release.get("display_version").equals(displayVersion)
					&& release.get("build_version").equals(buildVersion)) {
				return release;
			}
		}
		throw new Failure(404);
	}

	private JSONObject tester(JSONObject org, String email, String name) {
		for (Object tester : testers(org)) {
			if (((JSONObject) tester).get("email").equals(email)) {
				return (JSONObject) tester;
			}
		}
		JSONObject tester = new JSONObject();
		tester.put("id", _nextTesterId++);
		tester.put("invitation_id", _nextTesterId++);
		tester.put("email", email);
		tester.put("name", name);
		tester.put("email_status", "invited");
		tester.put("devices", new JSONArray());
		testers(org).add(tester);
		return tester;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return query;
	}

	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(headersEnd, 0)));
			if (name.find()) {
				parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
			}
		}
		return parts;
	}
}
