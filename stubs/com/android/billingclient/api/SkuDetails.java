// Stand-in for Play Billing's SkuDetails: the type only, as the app names no member.
package com.android.billingclient.api;

public class SkuDetails {
}
