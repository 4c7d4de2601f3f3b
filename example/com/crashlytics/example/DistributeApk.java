/*
 * Prints an APK's package name, version and app name, then sends that APK to one tester through
 * the web API. The archive path comes from args[0], and the sign-in email and password from
 * args[1] and args[2]. The tester email comes from args[3]. The manifest's root attributes and the
 * string resource app_name are read from the archive first, so the zip is closed before any
 * network call. The program signs in and scans every app across the user's organizations for a
 * bundle id equal to the package. Only the first match gets the distribution and a list of its
 * testers.
 */
package com.crashlytics.example;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.Tester;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.abx.AbxAttribute;
import com.crashlytics.tools.utils.abx.AbxConstants.FileType;
import com.crashlytics.tools.utils.abx.AbxNode;
import com.crashlytics.tools.utils.abx.AbxParser;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

public class DistributeApk {

	public static void main(String[] args) throws Exception {
		File apk = new File(args[0]);
		ZipFile zip = new ZipFile(apk);
		// Both entries are read fully into memory here, which is why the zip can be closed before
		// the attributes are used.
		AbxNode manifest = AbxParser.createAndParse(FileType.MANIFEST,
				zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
		String appName = AbxParser.createAndParse(FileType.STRINGS,
				zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes()).get("app_name").getValue();
		zip.close();
		// Flattens the root node's attributes by name, so a later attribute with a repeated name
		// overwrites an earlier one.
		Map<String, String> attributes = new HashMap<String, String>();
		for (AbxAttribute attribute : manifest.getAttributes()) {
			attributes.put(attribute.getName(), attribute.getValue());
		}
		String packageName = attributes.get("package");
		System.out.println("package " + packageName + ", version code " + attributes.get("versionCode")
				+ ", version name " + attributes.get("versionName") + ", app_name " + appName);

		WebApi api = DeveloperTools.getWebApi();
		System.out.println("signed in as " + api.authenticateUser(args[1], args[2]).name);
		// With a fresh process the shared WebApi cache is empty, so passing false still fetches
		// organizations and apps from the server.
		for (App app : api.getApps(false)) {
			if (app.bundleIdEquals(packageName)) {
				String apiKey = app.getOrganization().apiKey;
				// Each run sends a new random instance identifier, so repeated runs never reuse an
				// earlier release record's identifier.
				boolean created = api.createDistribution(apiKey, app.getOrganization().buildSecret,
						new AppRelease(appName, packageName, UUID.randomUUID().toString(),
								attributes.get("versionName"), attributes.get("versionCode")),
						new DistributionData(apk, "Sent by DistributeApk", Arrays.asList(args[3]),
								Collections.<String>emptyList()));
				System.out.println("distribution " + (created ? "created" : "refused"));
				for (Tester tester : api.getTesters(apiKey, app)) {
					System.out.println("tester " + tester.email + " (" + tester.emailStatus + ")");
				}
				// Returning here stops the scan, so a package that matches apps in several
				// organizations is sent only to the first one.
				return;
			}
		}
		System.out.println("no app of yours has the package " + packageName);
	}
}
