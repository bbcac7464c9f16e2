// Stand-in for Google's signed-in account (play-services-auth): its id and token are its e-mail.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getId() {
        return email;
    }

    public String getIdToken() {
        return email;
    }
}
