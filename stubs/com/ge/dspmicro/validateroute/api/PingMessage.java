// Stand-in for the gateway platform's validate-route API (not to be had here), written from its callers.
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

/**
 * A ping that hands its pong to its notification.
 */
public class PingMessage implements IPingMessage {

  private final Map<String, Object> params;
  private final IPongNotification pongNotification;

  /** Makes a ping. */
  public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
    this.params = params;
    this.pongNotification = pongNotification;
  }

  @Override
  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public IPongNotification getPongNotification() {
    return pongNotification;
  }

  @Override
  public void pong(String hop, PongMessage.PongStatus status, String message) {
    pongNotification.pong(new PongMessage(hop, status, message));
  }
}
