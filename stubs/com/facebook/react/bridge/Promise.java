// Stand-in for React Native's Promise: README.md, "Stand-ins".
package com.facebook.react.bridge;

/** The answer to a JavaScript call. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
