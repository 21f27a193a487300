// Stand-in for React Native's DefaultNewArchitectureEntryPoint: README.md, "Stand-ins".
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /**
   * Fixed at false, where React Native sets it through load.
   */
  val fabricEnabled: Boolean = false
}
