// Stand-in for Firestore's FirebaseFirestoreException: the firestore.data file could not be read.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    FirebaseFirestoreException(Throwable cause) {
        super(cause);
    }
}
