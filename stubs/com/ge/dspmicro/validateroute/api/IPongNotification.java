// Stand-in for the gateway platform's validate-route API (not to be had here), written from its callers.
package com.ge.dspmicro.validateroute.api;

/**
 * Hears the pong of a ping.
 */
public interface IPongNotification {

  /** Called with the answer to a ping. */
  public void pong(PongMessage pongMessage);
}
