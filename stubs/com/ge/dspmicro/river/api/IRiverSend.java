// Stand-in for the gateway platform's river API (not to be had here), written from its callers.
package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/**
 * A river that sends the data handed to it.
 */
public interface IRiverSend {

  /**
   * Sends the data.
   * @return the transfer id that the status callbacks hear of.
   */
  public UUID transfer(InputStream data, Map<String, String> properties);

  /** @return the river id. */
  public UUID getRiverId();

  /** @return the river name. */
  public String getRiverName();

  /** @return the route of the river. */
  public IValidateRoute getValidateRoute();
}
