/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK (not served by any
 * registry). The project only uses it as the parameter type of Facebook.DialogListener.onError;
 * the stand-in never raises it.
 */
package com.facebook.android;

/**
 * Only a default constructor, unlike the SDK class, which also carries an error code and a failing
 * URL.
 */
public class DialogError extends Throwable {
}
