// Stand-in for the gateway platform's river API (not to be had here), written from its callers.
package com.ge.dspmicro.river.api;

/**
 * Hears the status of the transfers of the rivers.
 */
public interface IRiverStatusCallback {

  /** Called when a transfer has a status. */
  public void transferStatusChange(TransferStatus transferStatus);
}
