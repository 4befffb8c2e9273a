// Stand-in for Firestore's CollectionReference: a query on every document of one collection.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(String collectionPath) {
        super(collectionPath);
    }
}
