// Stand-in for the gateway platform's validate-route API (not to be had here), written from its callers.
package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.UUID;

/**
 * A route that answers pings.
 */
public interface IValidateRoute {

  /** What a route carries. */
  public enum ContentCategory {
    /** Pings. */
    PING
  }

  /** @return what the route carries. */
  public ContentCategory getContentCategory();

  /** Pings the route; the answer comes through the ping's pong notification. */
  public void ping(IPingMessage pingMessage);

  /** @return the route id. */
  public UUID getRouteId();

  /** @return the route name. */
  public String getRouteName();

  /** @return the parameters that a ping takes. */
  public List<ParameterDescription> getParameterDescriptions();
}
