// Stand-in for Firestore's MetadataChanges: a folder has no pending writes, so both act alike.
package com.google.firebase.firestore;

public enum MetadataChanges { EXCLUDE, INCLUDE }
