package com.ralderel.sdk.core.internal.call.bridge

/**
 * Call module functions called from the native side on the JS side. CallApiModule extends it; no
 * native caller uses one yet.
 */
interface INativeToJsFunctionApiCallModule
