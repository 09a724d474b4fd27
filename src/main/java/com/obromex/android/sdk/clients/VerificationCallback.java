/*
 * A callback with a single failure hook, which gets the request code and the TrueException.
 */
package com.obromex.android.sdk.clients;

import com.obromex.android.sdk.TrueException;

public interface VerificationCallback {
  void onRequestFailure(int requestCode, TrueException e);
}
