package com.ge.dspmicro.opcuariver.send.api;

/**
 * Configuration of an OPCUA River.
 */
public interface IOpcuaRiverConfig {

  /** 
   * The name of the River 
   */
  
  public static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.opcuariver.send.river.name";
  
  /** 
   * OPCUA server where the data to be stored 
   */
  
  public static final String PROPKEY_OPCUA_SERVER_NAME = "com.ge.dspmicro.opcuariver.send.opcua.server.name";
  
  
  /**
   * Get the River name
   * @return River name.
   */
  public String getName();
  
  /**
   * Get the OPC UA Server name
   * @return OPC UA Server name.
   */
  public String getOpcuaServerName();
  
}
