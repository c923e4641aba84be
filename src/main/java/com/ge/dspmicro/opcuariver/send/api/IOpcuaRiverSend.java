package com.ge.dspmicro.opcuariver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

/**
 * An OPCUA River: a river that writes its data to an OPC UA server.
 */
public interface IOpcuaRiverSend extends IRiverSend {

  /**
   * Get the River configuration
   * @return River configuration, or null when the river is not active.
   */
  public IOpcuaRiverConfig getRiverConfig();

  /**
   * Send a request; the transfer status comes later through the status callbacks.
   * @param request the request to send.
   * @return the transfer id of the request.
   */
  public UUID send(OpcuaRiverSendRequest request);
}
