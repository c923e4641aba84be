// Stand-in for the gateway platform's river API (not to be had here), written from its callers.
package com.ge.dspmicro.river.api;

/**
 * A river failure.
 */
public class RiverException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** @param message what failed. */
  public RiverException(String message) {
    super(message);
  }

  /** @param message what failed. @param cause why. */
  public RiverException(String message, Throwable cause) {
    super(message, cause);
  }
}
