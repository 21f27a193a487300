// Stand-in for React Native's ReactApplication (React Native does not run on the JVM): README.md, "Stand-ins".
package com.facebook.react

/** The application that owns the [ReactHost]. */
interface ReactApplication {
  val reactHost: ReactHost
}
