// Stand-in for Firebase Analytics (not served here): the type only, as the app names no member.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
}
