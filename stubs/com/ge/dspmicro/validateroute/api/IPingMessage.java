// Stand-in for the gateway platform's validate-route API (not to be had here), written from its callers.
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

/**
 * A ping, with its parameters and the notification that hears its pong.
 */
public interface IPingMessage {

  /** @return the ping parameters. */
  public Map<String, Object> getParams();

  /** @return the notification that hears the pong. */
  public IPongNotification getPongNotification();

  /** Answers the ping. */
  public void pong(String hop, PongMessage.PongStatus status, String message);
}
