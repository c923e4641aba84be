// Stand-in for the gateway platform's OPC UA server API (not to be had here), written from its callers.
package com.ge.dspmicro.opcua.server.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * Writes data values into one OPC UA server.
 */
public interface IDataManager {

  /** @return the server name. */
  public String getName();

  /** @return for each value, whether it was written. */
  public List<Boolean> createDataValue(List<PDataValue> values);
}
