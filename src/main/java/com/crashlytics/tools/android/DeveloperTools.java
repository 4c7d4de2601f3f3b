/*
 * Hands out one lazily created WebApi shared across the process, with its base URL from the
 * crashlytics.baseApiUrl system property or the default. The synchronized getter keeps concurrent
 * first calls from creating two. logE logs at SEVERE.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.WebApi;
import com.crashlytics.api.WebApiImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeveloperTools {

	private static final Logger LOGGER = Logger.getLogger(DeveloperTools.class.getName());

	private static WebApi _webApi;

	public static synchronized WebApi getWebApi() {
		if (_webApi == null) {
			_webApi = new WebApiImpl(System.getProperty("crashlytics.baseApiUrl", WebApi.DEFAULT_BASE_API_URL));
		}
		return _webApi;
	}

	public static void logE(String message, Throwable t) {
		LOGGER.log(Level.SEVERE, message, t);
	}
}
