/*
 * Stand-in for Firebase's instance id. With no push server here no token is ever issued, so
 * getToken answers null, as the real one does until registration has finished.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
