// Stand-in for the gateway platform's data types (not to be had here), written from their callers.
package com.ge.dspmicro.machinegateway.types;

/**
 * One data value: its category, the address that it is written to, and the value.
 */
public class PDataValue {

  private PDataCategory category;
  private String address;
  private String value;

  /** Makes an empty value. */
  public PDataValue() {
  }

  /** Makes a value for an address. */
  public PDataValue(String address, String value) {
    this.address = address;
    this.value = value;
  }

  /** @return the category, or null for plain data. */
  public PDataCategory getCategory() {
    return category;
  }

  /** Sets the category. */
  public void setCategory(PDataCategory category) {
    this.category = category;
  }

  /** @return the address. */
  public String getAddress() {
    return address;
  }

  /** @return the value. */
  public String getValue() {
    return value;
  }
}
