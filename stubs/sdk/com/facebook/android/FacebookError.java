/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK (not served by any
 * registry). The project only uses it as the parameter type of Facebook.DialogListener.onFacebookError;
 * the stand-in never raises it.
 */
package com.facebook.android;

/**
 * Only a default constructor, unlike the SDK class, which also carries an error type and code.
 */
public class FacebookError extends RuntimeException {
}
