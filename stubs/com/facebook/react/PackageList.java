// Stand-in for the PackageList that React Native's autolinking generates: README.md, "Stand-ins".
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

/** The autolinked packages: no JavaScript library is linked here, so it lists none. */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    // Always an empty list, unlike React Native's generated list, which also holds its own
    // MainReactPackage.
    return new ArrayList<>();
  }
}
