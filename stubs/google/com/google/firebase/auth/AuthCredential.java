// Stand-in for Firebase's credential (firebase-auth): it carries the Google account's token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
