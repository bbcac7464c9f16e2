// Stand-in for Firebase's sign-in result (firebase-auth).
package com.google.firebase.auth;

public interface AuthResult {
}
