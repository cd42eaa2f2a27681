// Stand-in for Firebase Auth's SignInMethodQueryResult: the sign-in methods of an e-mail
// (["password"] for an account, empty for none).
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
