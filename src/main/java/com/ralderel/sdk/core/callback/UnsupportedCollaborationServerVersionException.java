/*
 * Unchecked exception, as it extends RuntimeException, so callers need not declare or catch it;
 * each of its four constructors passes its message and cause unchanged to the superclass.
 */
package com.ralderel.sdk.core.callback;

public class UnsupportedCollaborationServerVersionException extends RuntimeException {

  public UnsupportedCollaborationServerVersionException() {
    super();
  }

  public UnsupportedCollaborationServerVersionException(String message) {
    super(message);
  }

  public UnsupportedCollaborationServerVersionException(String message, Throwable cause) {
    super(message, cause);
  }

  public UnsupportedCollaborationServerVersionException(Throwable cause) {
    super(cause);
  }
}
