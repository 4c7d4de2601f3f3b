/*
 * An IOException subtype that WebApiImpl.send throws when a request gets HTTP 401.
 */
package com.crashlytics.api;

import java.io.IOException;

public class AuthenticationException extends IOException {

	public AuthenticationException(String message) {
		super(message);
	}
}
