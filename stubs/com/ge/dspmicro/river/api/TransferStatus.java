// Stand-in for the gateway platform's river API (not to be had here), written from its callers.
package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * The status of one transfer of a river.
 */
public class TransferStatus {

  private final UUID transferUuid;
  private final String riverName;
  private final int statusCode;
  private final String message;

  /** Makes the status of a transfer. */
  public TransferStatus(UUID transferUuid, String riverName, int statusCode, String message) {
    this.transferUuid = transferUuid;
    this.riverName = riverName;
    this.statusCode = statusCode;
    this.message = message;
  }

  /** @return the transfer id. */
  public UUID getTransferUuid() {
    return transferUuid;
  }

  /** @return the status code. */
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public String toString() {
    return "transfer " + transferUuid + " of river " + riverName + ": status " + statusCode + ", " + message;
  }
}
