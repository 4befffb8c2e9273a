// Stand-in for Firestore's ListenerRegistration: remove() stops delivery to the listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
