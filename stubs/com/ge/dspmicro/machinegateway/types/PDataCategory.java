// Stand-in for the gateway platform's data types (not to be had here), written from their callers.
package com.ge.dspmicro.machinegateway.types;

/**
 * The category of a data value.
 */
public enum PDataCategory {
  /** A ping, carrying no data. */
  PING
}
