// Stand-in for the Firestore client (com.google.firebase:firebase-firestore is not served on Maven
// Central, and Firestore itself is a cloud server). Its database is the JSON file that the system
// property firestore.data names: {"collection": {"document id": {"field": value, ...}, ...}, ...}.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    /**
     * No path validation here, unlike Firestore.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
