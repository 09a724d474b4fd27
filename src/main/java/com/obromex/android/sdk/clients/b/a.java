/*
 * Base Retrofit callback that turns each outcome into either a typed result for the subclass or a
 * failure reported to the VerificationCallback along with the stored request code. A successful
 * response with a body goes to a(T). An error body goes to a(String), which calls the subclass's
 * a() once more if c is set and the text reads "internal service error" in any case; otherwise it
 * reports failure.
 */
package com.obromex.android.sdk.clients.b;

import com.obromex.android.sdk.TrueException;
import com.obromex.android.sdk.clients.VerificationCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class a<T> implements Callback<T> {
  protected final VerificationCallback a;
  final int b;
  public boolean c;

  a(
      VerificationCallback callback,
      boolean retryEnabled,
      int requestCode) {
    this.a = callback;
    this.c = retryEnabled;
    this.b = requestCode;
  }

  abstract void a();

  abstract void a(T response);

  void a(String errorBody) {
    // retry once on an internal service error
    if (c && "internal service error".equalsIgnoreCase(errorBody)) {
      // Cleared before the rerun, so a second internal error reports failure instead of running
      // a() again.
      c = false;
      a();
    } else {
      a.onRequestFailure(b, new TrueException(2,
          errorBody));
    }
  }

  @Override
  public void onFailure(Call<T> call, Throwable t) {
    // Transport failures never cause a rerun and are reported with code 2, the same code used for
    // error bodies.
    a.onRequestFailure(b, new TrueException(2,
        t.getMessage()));
  }

  @Override
  public void onResponse(Call<T> call, Response<T> response) {
    if (response != null) {
      if (response.isSuccessful() && response.body() != null) {
        a(response.body());
      } else if (response.errorBody() != null) {
        a(com.obromex.android.sdk.c.a(response.errorBody()));
      } else {
        // Code 1 covers a response that has neither a usable body nor an error body.
        a.onRequestFailure(b, new TrueException(1,
            "Unknown error"));
      }
    } else {
      a.onRequestFailure(b, new TrueException(1,
          "Unknown error"));
    }
  }
}
