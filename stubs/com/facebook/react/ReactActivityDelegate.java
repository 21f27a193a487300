// Stand-in for React Native's ReactActivityDelegate (React Native does not run on the JVM): README.md, "Stand-ins".
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  /** Loads the app through the application's host and shows a plain view for the main component. */
  protected void onCreate(Bundle savedInstanceState) {
    ((ReactApplication) activity.getApplication()).getReactHost().start();
    // Shows a TextView holding only the component's name, where React Native renders the
    // JavaScript component itself.
    TextView component = new TextView(activity);
    component.setText(mainComponentName);
    activity.setContentView(component);
  }
}
