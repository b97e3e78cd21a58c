/*
 * Declares success, error-message and exception callbacks for a typed result.
 */
package com.ralderel.sdk.core.internal.callback

interface RalderelCallback<R : Any> {
	fun onResult(result: R)

	fun onError(message: String)

	fun onException(error: Exception)
}
