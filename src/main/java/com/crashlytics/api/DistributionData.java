/*
 * Holds the inputs of one distribution upload: the APK file, release notes, and the tester emails
 * and group aliases that createDistribution joins with commas.
 */
package com.crashlytics.api;

import java.io.File;
import java.util.List;

public class DistributionData {

	public final File apkFile;
	public final String releaseNotes;
	public final List<String> emails;
	public final List<String> groupAliases;

	public DistributionData(File apkFile, String releaseNotes, List<String> emails, List<String> groupAliases) {
		this.apkFile = apkFile;
		this.releaseNotes = releaseNotes;
		this.emails = emails;
		this.groupAliases = groupAliases;
	}
}
