/*
 * Models one app as a web API returns it: the JSON constructor reads each field by key, narrows
 * the two counts from Long to int and maps the status text onto the enum, then hands everything to
 * the field constructor, which rejects a null or empty bundle id. All fields are final, and
 * equality, hashing and the text form rest on the bundle id alone. The icon getter fetches and
 * decodes the image over the network on every call, with no caching.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;

public class App {

	public enum Status {
		ACTIVATED, CONFIGURED, NEW, DELETED, UNKNOWN
	}

	private static final String JSON_ID = "id";

	private static final String JSON_NAME = "name";

	private static final String JSON_BUNDLE_ID = "bundle_identifier";

	private static final String JSON_PLATFORM = "platform";

	private static final String JSON_STATUS = "status";

	private static final String JSON_IMPACTED_DEVICE_COUNT = "impacted_devices_count";

	private static final String JSON_UNRESOLVED_ISSUE_COUNT = "unresolved_issues_count";

	private static final String JSON_ICON64_URL = "icon_url";

	/**
	 * Matching ignores case, so "activated" becomes ACTIVATED; any failure, such as a null string
	 * throwing on toUpperCase or a value not in the enum, is logged and yields UNKNOWN rather than
	 * propagating.
	 */
	private static Status statusFromString(String statusStr) {
		try {
			return Status.valueOf(statusStr.toUpperCase());
		} catch (Exception e) {
			DeveloperTools.logE("Unknown status string: " + statusStr, e);
			return Status.UNKNOWN;
		}
	}

	private final String _id;

	private final String _name;

	private final String _bundleId;

	private final String _platform;

	private final String _icon64_url;

	private final int _impactedDeviceCount;

	private final int _unresolvedIssueCount;

	private final Organization _org;

	private final Status _status;

	public App(String id, String name, String bundleId, String platform, String icon64_url,
				int impactedDeviceCount, int unresolvedIssueCount, Organization org, Status status) {
		if (bundleId == null || bundleId.isEmpty()) {
			throw new IllegalArgumentException("Invalid bundleId: " + bundleId);
		}
		_id = id;
		_name = name;
		_bundleId = bundleId;
		_platform = platform;
		_icon64_url = icon64_url;
		_org = org;
		_status = status;
		_impactedDeviceCount = impactedDeviceCount;
		_unresolvedIssueCount = unresolvedIssueCount;
	}

	public App(JSONObject json, Organization org) {
		// A missing count key unboxes null and throws NullPointerException; a count above
		// Integer.MAX_VALUE wraps when intValue narrows it.
		this(	(String) json.get(JSON_ID),
				(String) json.get(JSON_NAME),
				(String) json.get(JSON_BUNDLE_ID),
				(String) json.get(JSON_PLATFORM),
				(String) json.get(JSON_ICON64_URL),
				((Long) json.get(JSON_IMPACTED_DEVICE_COUNT)).intValue(),
				((Long) json.get(JSON_UNRESOLVED_ISSUE_COUNT)).intValue(),
				org,
				statusFromString((String) json.get(JSON_STATUS)));
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getBundleIdForDisplay() {
		return _bundleId;
	}

	/**
	 * Case-insensitive, unlike equals, so two apps differing only in letter case are unequal yet
	 * both match the same lookup; a null argument returns false.
	 */
	public boolean bundleIdEquals(String bundleId) {
		return _bundleId.equalsIgnoreCase(bundleId);
	}

	public String getPlatform() {
		return _platform;
	}

	public String getIcon64URL() {
		return _icon64_url;
	}

	public int getImpactedDeviceCount() {
		return _impactedDeviceCount;
	}

	public int getUnresolvedIssueCount() {
		return _unresolvedIssueCount;
	}

	public Organization getOrganization() {
		return _org;
	}

	public Status getStatus() {
		return _status;
	}

	/*
	 * Apps are identified by their bundle id alone.
	 */

	@Override
	public int hashCode() {
		return _bundleId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing exact classes rather than using instanceof keeps equality symmetric if App is
		// ever subclassed.
		if (obj == null || obj.getClass() != this.getClass())
			return false;

		App other = (App) obj;
		return _bundleId.equals(other._bundleId);
	}

	@Override
	public String toString() {
		return _bundleId + ":" + _name;
	}

	public BufferedImage getIconImageOrNull() {
		BufferedImage returnIconImage = null;
		String iconURL = getIcon64URL();
		if (iconURL == null) {
			return null;
		}

		try {
			// A relative path such as "/icons/x.png" gets the web API's base URL prefixed;
			// anything starting with "http", including https, is used unchanged.
			if (!iconURL.startsWith("http")) {
				iconURL = DeveloperTools.getWebApi().getBaseApiUrl() + iconURL;
			}
			URL url = new URL(iconURL);
			// ImageIO.read returns null when no reader can decode the data, so null comes back in
			// that case too, besides an I/O or malformed-URL failure, which is logged rather than
			// thrown.
			returnIconImage = ImageIO.read(url);
		}
		catch (IOException e) {
			DeveloperTools.logE("Could not get image from " + iconURL, e);
		}
		return returnIconImage;
	}

}
