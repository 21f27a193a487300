// Stand-in for React Native's DefaultReactActivityDelegate: README.md, "Stand-ins".
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/** The stand-in renders no JavaScript, so the New Architecture flag changes nothing. */
public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
