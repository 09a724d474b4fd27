// Stand-in for React Native's WritableNativeMap: a map passed between Java and JavaScript.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements ReadableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public void putString(String name, String value) {
    values.put(name, value);
  }

  public void putDouble(String name, double value) {
    values.put(name, value);
  }

  @Override
  public double getDouble(String name) {
    // A missing name throws NullPointerException here; React Native throws NoSuchKeyException.
    return ((Number) values.get(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) values.get(name)).intValue();
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
