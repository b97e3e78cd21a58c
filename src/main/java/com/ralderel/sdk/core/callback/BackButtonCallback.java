package com.ralderel.sdk.core.callback;

/**
 * Functional interface that is available to the developer to
 * channel possible interactions with the ralderel widget to the host activity
 */
@FunctionalInterface
public interface BackButtonCallback {

  /**
   * This functional interface expects a boolean
   * to indicate that the back button press event
   * has been handled by the host application, in
   * which case it returns true.
   *
   * @param requestUiHiding Is a hide request from the system before.
   * @return true if the event has been handled by the host application.
   */
  boolean handlePress(boolean requestUiHiding);
}
