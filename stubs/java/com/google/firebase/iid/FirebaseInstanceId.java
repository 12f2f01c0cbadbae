// Stand-in for Google's push messaging client: each registration makes a new random token.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Fresh per call; real tokens persist.
     */
    public String getToken() {
        return UUID.randomUUID().toString();
    }
}
