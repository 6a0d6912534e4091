package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' ExceptionParser (play-services-analytics, not served here): turns
 * a crash into the description sent with it.
 */
public interface ExceptionParser {

    String getDescription(String threadName, Throwable t);

}
