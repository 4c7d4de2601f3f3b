/*
 * Maps a resource name to its string pool entry, as in the "app_name" lookup.
 */
package com.crashlytics.tools.utils.abx;

import java.util.HashMap;

public class StringResourcesMap extends HashMap<String, AbxStringPoolEntry> {
}
