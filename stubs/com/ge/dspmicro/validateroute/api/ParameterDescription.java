// Stand-in for the gateway platform's validate-route API (not to be had here), written from its callers.
package com.ge.dspmicro.validateroute.api;

import aQute.bnd.annotation.metatype.Meta;

import java.util.List;

/**
 * Describes one parameter of a ping.
 */
public class ParameterDescription {

  private final String name;
  private final String caption;
  private final String description;
  private final boolean required;
  private final Meta.Type type;
  private List<Object> possibleValues;

  /** Describes a parameter. */
  public ParameterDescription(String name, String caption, String description, boolean required, Meta.Type type) {
    this.name = name;
    this.caption = caption;
    this.description = description;
    this.required = required;
    this.type = type;
  }

  /** @return the values that the parameter may take. */
  public List<Object> getPossibleValues() {
    return possibleValues;
  }

  /** Sets the values that the parameter may take. */
  public void setPossibleValues(List<Object> possibleValues) {
    this.possibleValues = possibleValues;
  }

  @Override
  public String toString() {
    return name + " (" + caption + ", " + type + (required ? ", required" : "") + "): " + description
        + "; possible values " + possibleValues;
  }
}
