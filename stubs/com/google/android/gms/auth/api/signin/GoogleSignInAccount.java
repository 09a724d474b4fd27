// Stand-in for Google sign-in's account: an account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
  final String email;
  final Set<Scope> grantedScopes;

  /**
   * Google's account class has no public constructor like this one.
   */
  public GoogleSignInAccount(String email, Scope... grantedScopes) {
    this.email = email;
    this.grantedScopes = new HashSet<>(Arrays.asList(grantedScopes));
  }
}
