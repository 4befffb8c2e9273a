// Stand-in for Firestore's MetadataChanges: the stand-in has no metadata-only changes to include.
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE
}
