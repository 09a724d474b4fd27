// Stand-in for React Native's ReactApplication: the host that loads this app's native code.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
