/*
 * Exposes TPodCustomModule to React Native: each createNativeModules call builds a new module,
 * whose constructor registers its receiver and lifecycle listener, and the package supplies no
 * view managers.
 */
package com.lanvinor.zeus.rncustom;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class TPodCustomPackage implements ReactPackage {

  @Nonnull
  @Override
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    List<NativeModule> modulesList = new ArrayList<>();
    modulesList.add(new TPodCustomModule(reactContext));
    return modulesList;
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
