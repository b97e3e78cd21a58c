/*
 * Declares a single boolean query, isMobileCoBrowsingActiveValue, with no arguments.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

@SuppressWarnings({"TypeParameterExplicitlyExtendsObject", "unused"})
interface NativeToJsFunctionCoBrowsingApiModule {

  boolean isMobileCoBrowsingActiveValue();

}
