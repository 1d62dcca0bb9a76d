// Stand-in for the Google Analytics tracker (not served); the app only declares a field of this type.
package com.google.android.gms.analytics;

public class Tracker {
}
