/*
 * Runs WebApi, obtained from DeveloperTools, against a WebApiStub HTTP server that starts once for
 * the whole class, so every test talks to real HTTP on localhost. The stub keeps its state in
 * memory for the life of that one server. Releases, testers and notes created by one test are
 * therefore still there in later tests, and each distribution test uses its own instance
 * identifier and tester email. Before every test the user signs in again and the first
 * organization is kept. Its apiKey and buildSecret feed the distribution, tester and release-notes
 * calls.
 */
package com.crashlytics.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Tester;
import com.crashlytics.stub.WebApiStub;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebApiTest {

	/**
	 * The sample APK is read from the test classpath and uploaded by every distribution.
	 */
	private static final File APK = new File(WebApiTest.class.getResource("/sample.apk").getPath());

	/**
	 * Shared by all tests and set only once, in startStub, so its signed-in user and cached lists
	 * carry over from test to test.
	 */
	private static WebApi api;

	/**
	 * Reset before each test by signIn, so it still holds a value after a test that logs out.
	 */
	private Organization org;

	@BeforeClass
	public static void startStub() throws IOException {
		// Port 0 lets the OS pick a free port, and the stub's real port goes into the base URL.
		// This is done before getWebApi is called on the next line.
		System.setProperty("crashlytics.baseApiUrl", "http://localhost:" + WebApiStub.start(0).getAddress().getPort());
		api = DeveloperTools.getWebApi();
	}

	@Before
	public void signIn() throws IOException {
		// Signing in again here means a test that ends with logout doesn't leave the next test
		// signed out.
		org = api.authenticateUser("dev@example.com", "secret").organizations.get(0);
	}

	/**
	 * Finds the app by bundle identifier, not by list position, and fails the calling test with an
	 * AssertionError if no app matches.
	 */
	private App sampleApp() throws IOException {
		for (App app : api.getApps(false)) {
			if (app.bundleIdEquals("com.example.sample")) {
				return app;
			}
		}
		throw new AssertionError("no sample app");
	}

	/**
	 * Sends the sample APK as version 1.2, build 7 of com.example.sample, with notes "First
	 * build", one tester email and the group "qa", and returns the boolean from
	 * createDistribution. Callers pass distinct identifiers (build-1, build-2, build-3) so later
	 * lookups by identifier match their own release.
	 */
	private boolean distribute(String instanceIdentifier, String email) throws IOException {
		return api.createDistribution(org.apiKey, org.buildSecret,
				new AppRelease("Sample App", "com.example.sample", instanceIdentifier, "1.2", "7"),
				new DistributionData(APK, "First build", Arrays.asList(email), Arrays.asList("qa")));
	}

	/**
	 * Collects the email of each tester the server lists for the sample app, whether added
	 * directly or through a group.
	 */
	private List<String> testerEmails() throws IOException {
		List<String> emails = new ArrayList<String>();
		for (Tester tester : api.getTesters(org.apiKey, sampleApp())) {
			emails.add(tester.email);
		}
		return emails;
	}

	@Test
	public void signsInAndRefusesAWrongPassword() throws IOException {
		User user = api.getCurrentUser();
		assertEquals("Dana Dev", user.name);
		assertEquals("acme", org.alias);

		// A wrong password must throw AuthenticationException rather than return a user.
		assertThrows(AuthenticationException.class, () -> api.authenticateUser("dev@example.com", "wrong"));
	}

	@Test
	public void signsInWithTheTokenAndLogsOut() throws IOException {
		api.getOrgs(false);
		// Authenticating with the current user's own token returns the same account.
		assertEquals("dev@example.com", api.authenticateWithToken(api.getCurrentUser().token).email);

		// After logout there is no current user, session calls throw, and an unknown token is
		// refused as well.
		api.logout();
		assertNull(api.getCurrentUser());
		assertThrows(AuthenticationException.class, () -> api.getOrgs(false));
		assertThrows(AuthenticationException.class, () -> api.authenticateWithToken("unknown"));
	}

	@Test
	public void asyncAuthenticateReportsToTheCallback() throws InterruptedException {
		// The callbacks arrive on another thread, so results go through a queue. If poll times out
		// it returns null, and the test then fails on the cast or the instanceof check instead of
		// hanging.
		final BlockingQueue<Object> reports = new ArrayBlockingQueue<Object>(2);
		// Only the two authentication callbacks are overridden; each puts its result, a User or an
		// exception, on the queue.
		WebApi.ApiCallback callback = new WebApi.ApiCallbackAdapter() {
			@Override
			public void onAuthenticated(WebApi api, User user) {
				reports.add(user);
			}

			@Override
			public void onAuthenticateException(WebApi api, Exception e) {
				reports.add(e);
			}
		};
		api.asyncAuthenticate("dev@example.com", "secret", callback);
		assertEquals("Dana Dev", ((User) reports.poll(10, TimeUnit.SECONDS)).name);
		api.asyncAuthenticate("dev@example.com", "wrong", callback);
		assertTrue(reports.poll(10, TimeUnit.SECONDS) instanceof AuthenticationException);
	}

	@Test
	public void keepsOrganizationsWithTheirAppsCounts() throws IOException {
		List<Organization> orgs = api.getOrgs(true);
		// Counts are grouped by platform string and come back as Long, because json-simple parses
		// whole numbers as Long.
		assertEquals(Long.valueOf(1), orgs.get(0).appsCounts.get(WebApi.JSON_PLATFORM_ANDROID));
		assertEquals(Long.valueOf(1), orgs.get(0).appsCounts.get("ios"));
		// getOrgs(false) must return the very list fetched just before, while getOrgs(true) must
		// fetch a new one.
		assertSame(orgs, api.getOrgs(false));
		assertNotSame(orgs, api.getOrgs(true));
	}

	@Test
	public void listsAppsWithTheirStatus() throws IOException {
		List<App> apps = api.getApps(true);
		assertEquals(2, apps.size());
		assertEquals(App.Status.ACTIVATED, sampleApp().getStatus());
		// The second app in list order is expected to be CONFIGURED, while the sample app is
		// ACTIVATED.
		assertEquals(App.Status.CONFIGURED, apps.get(1).getStatus());
		assertEquals("org-1", sampleApp().getOrganization().id);
	}

	@Test
	public void fetchAppsReportsOrganizationsThenApps() throws InterruptedException {
		// The queue records the order of the callbacks. Organizations must come first: if apps
		// came first, the cast to Organization on the first poll would fail with a
		// ClassCastException.
		final BlockingQueue<List<?>> reports = new ArrayBlockingQueue<List<?>>(2);
		api.fetchApps(new WebApi.ApiCallbackAdapter() {
			@Override
			public void onRetrievedOrganizations(WebApi api, List<Organization> organizations) {
				reports.add(organizations);
			}

			@Override
			public void onRetrievedApps(WebApi api, List<App> apps) {
				reports.add(apps);
			}
		});
		assertEquals("acme", ((Organization) reports.poll(10, TimeUnit.SECONDS).get(0)).alias);
		assertEquals(2, reports.poll(10, TimeUnit.SECONDS).size());
	}

	@Test
	public void listsAnAppsIssues() throws IOException {
		List<Issue> issues = api.getIssues(sampleApp(), true);
		assertEquals("NullPointerException", issues.get(0).title);
		assertEquals(Long.valueOf(7), issues.get(0).crashesCount);
	}

	@Test
	public void readsTheAppIcon() throws IOException {
		// The icon is fetched and decoded into an image 64 pixels wide.
		assertEquals(64, sampleApp().getIconImageOrNull().getWidth());
		// An App built by hand, never fetched from the server, must yield null rather than throw.
		assertNull(new App("app-3", "No Icon", "com.example.noicon", "android", null, 0, 0, org,
				App.Status.ACTIVATED).getIconImageOrNull());
	}

	@Test
	public void distributesAnApkToTestersAndGroups() throws IOException {
		assertTrue(distribute("build-1", "new@example.com"));

		assertTrue(testerEmails().containsAll(Arrays.asList("new@example.com", "quinn@example.com")));
		boolean seen = false;
		// Other tests may add versions to "qa" first, so this ORs over the whole list instead of
		// checking one position.
		for (AppVersion version : api.getAppVersions(org.apiKey, "qa")) {
			seen |= version.instanceIdentifier.equals("build-1") && version.buildVersion.equals("7");
		}
		assertTrue(seen);
	}

	@Test
	public void updateReleaseAddsTesters() throws IOException {
		assertTrue(distribute("build-2", "first@example.com"));

		assertTrue(api.updateRelease(org.apiKey, org.buildSecret, "1.2", "7", "build-2",
				new ArrayList<String>(Arrays.asList("late@example.com")), new ArrayList<String>()));
		assertTrue(testerEmails().contains("late@example.com"));
		// An unknown instance identifier gives false instead of an exception.
		assertFalse(api.updateRelease(org.apiKey, org.buildSecret, "1.2", "7", "unknown",
				new ArrayList<String>(), new ArrayList<String>()));
	}

	@Test
	public void setsAndReadsReleaseNotes() throws IOException {
		assertTrue(distribute("build-3", "notes@example.com"));
		// The notes given at distribution ("First build") can be read back before they are
		// replaced.
		assertEquals("First build", api.getReleaseNotes(org.apiKey, "build-3", org.buildSecret, "1.2", "7").notes);

		assertTrue(api.setReleaseNotes(org.apiKey, "build-3", org.buildSecret, "1.2", "7", new ReleaseNotes("Fixed it")));
		assertEquals("Fixed it", api.getReleaseNotes(org.apiKey, "build-3", org.buildSecret, "1.2", "7").notes);
	}

	@Test
	public void invitesATester() throws IOException {
		JSONObject tester = api.inviteTester(org.apiKey, org.buildSecret, "invited@example.com", "Ivy");
		// A new tester starts with the email status "invited".
		assertEquals("invited", tester.get(Tester.JSON_EMAIL_STATUS));
		// Inviting the same email again returns the same tester id, so no duplicate is created.
		assertEquals(tester.get(Tester.JSON_ID), api.inviteTester(org.apiKey, org.buildSecret, "invited@example.com", "Ivy").get(Tester.JSON_ID));
		assertThrows(AuthenticationException.class, () -> api.inviteTester(org.apiKey, "wrong", "x@example.com", "X"));
	}

	@Test
	public void findsAndDownloadsSoftware() throws IOException {
		// Asking with build 10 finds the newer 2.0; asking with build 20 gets null because nothing
		// newer exists.
		Software plugin = api.getSoftwareIntegration(org, "1.0", "10", "idea-plugin");
		assertEquals("2.0", plugin.version);
		assertNull(api.getSoftwareIntegration(org, "2.0", "20", "idea-plugin"));
		Software sdk = api.getAndroidSDK(org, "app-1");
		assertEquals("1.1.0", sdk.version);

		// The temporary file is removed when the JVM exits; its whole content is compared as UTF-8
		// text.
		File file = File.createTempFile("sdk", ".jar");
		file.deleteOnExit();
		assertTrue(api.downloadFile(new URL(sdk.url), file));
		assertEquals("Android SDK 1.1.0", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void sendFileWithAWrongBuildSecretFails() throws IOException {
		// A wrong build secret makes sendFile return false rather than throw, even with a valid
		// API key.
		assertFalse(api.sendFile(new URL(api.getBaseApiUrl() + "/distributions"), APK, org.apiKey, "wrong",
				Collections.singletonMap("package_name", "com.example.sample")));
	}
}
