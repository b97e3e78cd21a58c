/*
 * Visibility checks on views: isVisible tests a single view's visibility flag, and isVisibleInTree
 * also requires every ViewGroup ancestor to be VISIBLE.
 */
package com.ralderel.sdk.core.internal.ui.utils;

import android.view.View;
import android.view.ViewGroup;

public class UiUtil {

  private UiUtil() {}

  public static boolean isVisible(View view) {
    return view.getVisibility() == View.VISIBLE;
  }

  public static boolean isVisibleInTree(View view) {
    if(!isVisible(view)) {
      return false;
    }
    View parent = view;
    // The walk ends at the first parent that is not a ViewGroup, such as the root of the window.
    while (parent.getParent() instanceof ViewGroup) {
      parent = (View) parent.getParent();

      if(!isVisible(parent)) {
        return false;
      }
    }
    return true;
  }
}
