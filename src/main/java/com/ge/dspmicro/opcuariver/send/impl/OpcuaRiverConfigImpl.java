/*
 * Builds a river configuration from a string property table and checks the two keys read from it.
 * A missing or empty river name makes construction fail with a RiverException. A missing server
 * name only logs a warning. Stored values are trimmed.
 */
package com.ge.dspmicro.opcuariver.send.impl;

import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.river.api.RiverException;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpcuaRiverConfigImpl implements IOpcuaRiverConfig {
  /** logger instance */
  protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverConfigImpl.class);
  /** Resources object for nls messages. */
  private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();
  
  private String riverName;
  private String opcuaServerName;
  
  /**
   * The table must be non-null; a key that is absent reaches the setters as null.
   */
  public OpcuaRiverConfigImpl(Hashtable<String,String> config) {
    setRiverName(config.get(PROPKEY_RIVER_NAME));
    setOpcuaServerName(config.get(PROPKEY_OPCUA_SERVER_NAME));
    
    if (_logger.isDebugEnabled()) {
      _logger.debug( toString() );
    }
  }

  @Override
  public String toString() {
    return "OpcuaRiver Config: \n\t riverName=" + riverName + "\n\t opcuaServerName=" + opcuaServerName;
  }
  
  @Override
  public String getName() {
    return riverName;
  }

  private void setRiverName(String name) {
    // Only null or zero length is rejected, so a value of spaces passes and trims to an empty
    // name.
    if (name == null || name.length() == 0) {
      String message = _resources.getString("OpcuaRiverConfigImpl.config.empty", PROPKEY_RIVER_NAME);
      _logger.error( message );
      throw new RiverException( message );
    }
    riverName = name.trim();
  }

  @Override
  public String getOpcuaServerName() {
    return opcuaServerName;
  }

  protected void setOpcuaServerName(String opcuaServerName) {
    // When absent, the field stays null and getOpcuaServerName returns null.
    if (opcuaServerName == null || opcuaServerName.length() == 0) {
      String message = _resources.getString("OpcuaRiverConfigImpl.config.opcuaServerName.empty", PROPKEY_OPCUA_SERVER_NAME);
      _logger.warn( message );
    } else {
      this.opcuaServerName = opcuaServerName.trim();
    }
  }

}
