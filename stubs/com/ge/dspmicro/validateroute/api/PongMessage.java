// Stand-in for the gateway platform's validate-route API (not to be had here), written from its callers.
package com.ge.dspmicro.validateroute.api;

/**
 * The answer to a ping.
 */
public class PongMessage {

  /** How the ping went. */
  public enum PongStatus {
    /** It went through. */
    SUCCESSFUL,
    /** It did not. */
    FAILED
  }

  private final String hop;
  private final PongStatus status;
  private final String message;

  /** Makes a pong. */
  public PongMessage(String hop, PongStatus status, String message) {
    this.hop = hop;
    this.status = status;
    this.message = message;
  }

  /** @return how the ping went. */
  public PongStatus getStatus() {
    return status;
  }

  /** @return what the hop said. */
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return hop + " " + status + ": " + message;
  }
}
