/*
 * Reads an OkHttp error body as text and returns null instead of throwing when the read fails with
 * IOException; string() consumes the body, so it can be read only once.
 */
package com.obromex.android.sdk;

import java.io.IOException;

import okhttp3.ResponseBody;

public class c {

  /**
   * The error body's text, or null when it can't be read.
   */
  public static String a(ResponseBody errorBody) {
    try {
      return errorBody.string();
    } catch (IOException e) {
      return null;
    }
  }
}
