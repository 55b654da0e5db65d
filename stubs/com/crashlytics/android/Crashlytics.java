// Stand-in for the crash-report kit that the Application registers (the SDK is not served).
package com.crashlytics.android;

/**
 * Unlike the real Crashlytics class, this one has no members, such as logException.
 */
public class Crashlytics {
}
