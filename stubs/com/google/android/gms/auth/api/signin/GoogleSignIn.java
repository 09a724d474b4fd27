// Stand-in for Google sign-in, a sign-in service: nobody is signed in until a test's or a run's
// own call to signIn does what the sign-in screen would.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

public class GoogleSignIn {
  private static GoogleSignInAccount lastSignedInAccount;

  /** Signs the account in, or signs out with null. */
  public static void signIn(GoogleSignInAccount account) {
    lastSignedInAccount = account;
  }

  /**
   * The context is ignored; the account comes from the last signIn call.
   */
  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    return lastSignedInAccount;
  }

  public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
    return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
  }

  public static GoogleSignInAccount getAccountForScopes(Context context, Scope scope, Scope... scopes) {
    Scope[] all = Arrays.copyOf(scopes, scopes.length + 1);
    all[scopes.length] = scope;
    return new GoogleSignInAccount(lastSignedInAccount == null ? null : lastSignedInAccount.email, all);
  }
}
