/*
 * A checked exception that carries an int type beside its message; a() returns that type.
 */
package com.obromex.android.sdk;

public class TrueException extends Exception {
  private final int a;

  public TrueException(int type, String message) {
    super(message);
    this.a = type;
  }

  public int a() {
    return a;
  }
}
