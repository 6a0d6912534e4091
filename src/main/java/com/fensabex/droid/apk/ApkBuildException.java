package com.fensabex.droid.apk;

/**
 * Thrown when the APK cannot be written or signed; the message names the failed step.
 */
public class ApkBuildException extends Exception {
	/**
	 * The cause is kept so the underlying I/O or signing error stays reachable.
	 */
	public ApkBuildException(String message, Throwable cause) {
		super(message, cause);
	}
}
