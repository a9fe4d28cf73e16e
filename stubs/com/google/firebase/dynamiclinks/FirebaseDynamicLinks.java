/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), a link service
 * that cannot be had here (it was shut down in 2025). Only the members the app calls: the builder
 * writes the long link itself and no link is shortened or sent anywhere.
 */
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    /**
     * Needs no initialised FirebaseApp here, unlike Firebase's getInstance.
     */
    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
